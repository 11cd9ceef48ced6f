/*
 * Routes Android GATT callbacks for one device family. Each callback that answers a queued
 * operation first calls OperationManager.complete, which frees the queue for the next operation.
 * It then looks up the device's controller through the service and forwards the result. Reads and
 * notifications both end in onValue, which subclasses override for their own characteristics,
 * deferring to this class for button and error values. Connection-state changes are forwarded
 * without completing anything.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.OperationManager;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance per device type, shared by every controller of that type: hands each GATT answer to
 * the device's BlueGeckoController and OperationManager, and turns characteristic values into the
 * family's events (onValue).
 */
@SuppressWarnings("deprecation")
public abstract class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {
    protected final BluetoothLeService mService;
    private final int deviceType;
    private final String serviceUuid;

    protected BluetoothGattCallback(BluetoothLeService service, int deviceType, String serviceUuid) {
        this.mService = service;
        this.deviceType = deviceType;
        this.serviceUuid = serviceUuid;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    /**
     * A value read from or notified by a characteristic of this family's service.
     */
    protected void onValue(BluetoothDevice device, String uuid, byte[] value) {
        // Both button characteristics post the same payload-free event. An ERROR_NOTIFICATION
        // value goes whole to BluetoothErrorCodeEvent. Any other UUID is ignored, which is why
        // subclasses call here last for values they don't handle.
        switch (uuid) {
            case BluetoothLeService.Characteristics.BUTTON:
            case BluetoothLeService.Characteristics.BUTTON_THERMA:
                EventBus.getDefault().post(new ButtonPressEvent(device));
                break;
            case BluetoothLeService.Characteristics.ERROR_NOTIFICATION:
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(device, value));
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the service holds no controller for this device, and every caller checks
     * for that before forwarding.
     */
    private BlueGeckoController controller(BluetoothGatt gatt) {
        return mService.getBleDevice(gatt.getDevice());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BlueGeckoController controller = controller(gatt);
        if (controller != null) controller.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Completed before the controller lookup, so the queue moves on even when no controller is
        // found or discovery failed.
        OperationManager.complete(gatt);
        BlueGeckoController controller = controller(gatt);
        if (controller == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            controller.onServicesDiscovered(gatt);
        } else {
            // A failed discovery drops the link instead of retrying, and the controller is not
            // called.
            gatt.disconnect();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The status is not checked here; the answer alone ends the running operation, the same as
        // for descriptor and characteristic writes below.
        OperationManager.complete(gatt);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        OperationManager.complete(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        OperationManager.complete(gatt);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        BlueGeckoController controller = controller(gatt);
        // The RSSI is stored only on success, but the operation completes either way, so a failed
        // read does not hold the queue until the timeout.
        if (controller != null && status == BluetoothGatt.GATT_SUCCESS) controller.setRssiStrength(rssi);
        OperationManager.complete(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The older form passes the characteristic's cached value to the overload below, so both
        // callback forms share one handler.
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        OperationManager.complete(gatt);
        String uuid = characteristic.getUuid().toString();
        // A read counts as a success only with GATT_SUCCESS and a non-null value. On failure the
        // controller receives null and onValue is skipped, so event parsers never see a failed
        // read.
        boolean success = status == BluetoothGatt.GATT_SUCCESS && value != null;
        BlueGeckoController controller = controller(gatt);
        if (controller != null) controller.onRead(uuid, success ? value : null);
        if (success) onValue(gatt.getDevice(), uuid, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Same bridging as the older read callback: the cached value goes to the overload that
        // takes the bytes.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications do not call OperationManager.complete, because they are not the answer to
        // a queued operation and must not end the one that is running.
        onValue(gatt.getDevice(), characteristic.getUuid().toString(), value);
    }
}
