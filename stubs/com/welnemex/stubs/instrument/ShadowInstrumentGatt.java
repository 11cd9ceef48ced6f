// Stands in for the GATT server of a colour instrument (a device that cannot be had here): a
// Robolectric shadow of BluetoothGatt that answers reads, writes and notifications from the
// Instrument installed for the connected address. Robolectric alone answers a read with whatever
// value the characteristic object holds and never connects; use with
// @Config(shadows = ShadowInstrumentGatt.class).
package com.welnemex.stubs.instrument;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowInstrumentGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private Instrument instrument;
    private BluetoothGattService service;

    /**
     * Called by Robolectric's connectGatt: the installed instrument at that address accepts the
     * connection a moment later.
     */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        instrument = Instrument.at(gatt.getDevice().getAddress());
        if (instrument == null) return;
        service = instrument.offerService();
        addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                allowCharacteristicNotification(characteristic);
            }
        }
        instrument.attach(this);
        Instrument.later(() -> notifyConnection(gatt.getDevice().getAddress()));
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (instrument != null && isConnected()) {
            characteristic.setValue(instrument.read(characteristic.getUuid().toString()));
        }
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = isConnected() && super.writeCharacteristic(characteristic);
        if (written && instrument != null) {
            instrument.write(characteristic.getUuid().toString(), characteristic.getValue());
        }
        return written;
    }

    /**
     * The write type is ignored and any failure is GATT_FAILURE, whereas Android honours the write
     * type and answers with a BluetoothStatusCodes value.
     */
    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        characteristic.setValue(value);
        return writeCharacteristic(characteristic) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    void notify(String uuid, byte[] value) {
        BluetoothGattCallback callback = getGattCallback();
        if (!isConnected() || callback == null) return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        characteristic.setValue(value);
        callback.onCharacteristicChanged(gatt, characteristic, value);
    }

    void drop() {
        notifyDisconnection(gatt.getDevice().getAddress());
    }
}
