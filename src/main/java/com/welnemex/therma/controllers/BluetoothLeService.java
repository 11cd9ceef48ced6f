/*
 * Android bound service that tracks Bluetooth LE devices, mapping each BluetoothDevice to a
 * BlueGeckoController built with the GATT callback registered for that device's type. onCreate
 * registers the typed callbacks and the detectors. newBluetoothDevice passes a scan record to the
 * detectors in registration order, and the first type returned selects a callback through
 * getCallback. Most other methods look up a device's controller in deviceMap and forward connect,
 * disconnect, read, write and RSSI calls to it. Scanning uses the adapter's LE scanner and needs
 * an enabled adapter plus, on Android 12 and later, BLUETOOTH_SCAN. Clients get the instance
 * through LocalBinder.
 */
package com.welnemex.therma.controllers;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.welnemex.therma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.therma.controllers.callbacks.ColorMuseGattCallback;
import com.welnemex.therma.controllers.callbacks.DeviceFactory;
import com.welnemex.therma.controllers.callbacks.SpectroGattCallback;
import com.welnemex.therma.controllers.callbacks.SpectroPrintGattCallback;
import com.welnemex.therma.controllers.callbacks.ThermaGattCallback;
import com.welnemex.therma.controllers.detectors.InternalDetectors;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class BluetoothLeService extends Service {

    /**
     * True only when a BluetoothManager exists, it has an adapter and that adapter is enabled; a
     * device without Bluetooth gives false rather than an exception.
     */
    public boolean isBluetoothEnabled() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled()) {
            // Bluetooth is supported and enabled
            return true;
        }
        return false;
    }

    /**
     * The SDK check runs first, so the companion-device feature is only queried on API 26 (O) or
     * later.
     */
    public static boolean useCompanionDeviceAPI(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }

    /**
     * Needs both the BLE system feature and a non-null adapter; a missing feature returns false
     * before the system service is fetched.
     */
    public static boolean hasBluetoothHardware(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Device does not support Bluetooth Low Energy
            return false;
        }

        final BluetoothManager manager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }

        // We require a Bluetooth adapter
        return manager.getAdapter() != null;
    }

    /**
     * UUID strings passed as keys to BlueGeckoController.has, read and write; refreshDevice probes
     * several of them to decide what to read.
     */
    public interface Characteristics {
        String TEMPERATURE = "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7";
        String STATUS_CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
        String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
        String SERIAL = "06bee248-ac7e-439a-aa35-07a6a500750a";
        String SPECTRO_SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
        String OLED_CONTROL = "d48193b1-911e-4b27-90d4-395b28244fdf";
        String TEMPERATURE_SCALE = "9e744af0-747a-4539-b65f-e6b9aae53394";
        String TEMPERATURE_PROBE = "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6";
        String ERROR_NOTIFICATION = "8d6bfa01-c14e-4079-96f5-57a5b136fbdc";
        String FIRMWARE_VERSION = "591eddc9-0ebe-4512-af25-b83ce44d24de";
        String STREAM_REQUEST = "d11e1160-6b54-4e92-ae41-d5686dff1514";
        String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
        String PROBE_ICE_CALIBRATION = "f3bb0f83-bba9-4cbe-9b81-5e4ce61832bf";
        String COLOR_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
        String UV_SCAN = "2857946e-162b-4e95-a332-2a3995cbc829";
        String CALIBRATION_CORRECTION_FACTOR = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
        String RAPID_SCAN = "cabdef65-e4a0-45b1-b27f-bfa291cfd03b";
        String BUTTON = "4229bdb5-8b55-4c6f-9216-d71ab06f246a";
        String SPECTRAL_SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
        String PREVIOUS_READING  = "7f8fbd65-f026-404f-a786-895b630edfb1";
        String BUTTON_THERMA = "48b34b0a-081f-46e7-b973-979908e0f681";
        String EMISSIVE_SPECTRAL_SCAN = "ec4ca502-982a-4fc2-82ec-033e37ab4fe9";
        @Deprecated
        String OTA_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";
        @Deprecated
        String OTA_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
        @Deprecated
        String OTA1 = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
        @Deprecated
        String OTA2 = "a8a52e81-5c93-4f8f-b18f-96bba3387bab";
    }

    /**
     * Service UUIDs handed to the GATT callbacks in onCreate, pairing each callback's device type
     * with the service it talks to.
     */
    public interface GattServices {
        String THERMA = "0b2785a6-b86f-4ccd-8385-accb93fc6988";
        String SPECTRO = "89504ca4-c879-446f-a10e-f6c2da131d41";
        String SPECTRO_2 = "74b995d7-5817-422d-aa37-fd298cc13197";
        String COLOR_MUSE = "26db67ab-fc40-420a-b080-2ce709bfb7d0";
        String COLOR_MUSE_2 = "abf3c20a-1306-4221-82f1-d2b6706f86f1";
        String COLOR_MUSE_PRO = "ff5b4221-2321-4edc-8946-d53d1fc684e5";
        String THERMA_3 = "e931c127-df73-48c0-acc6-e598fc4450d3";
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * One controller per device. Entries are added only by putBluetoothDevice and
     * newBluetoothDevice and are never removed by this class, so a device stays known after it
     * disconnects.
     */
    private final ArrayMap<BluetoothDevice, BlueGeckoController> deviceMap = new ArrayMap<>();
    /**
     * Searched in registration order by getCallback, so for a duplicated type the earliest
     * callback wins.
     */
    private final List<BluetoothGattCallback> mGattCallbacks = new LinkedList<>();
    /**
     * Consulted in registration order by newBluetoothDevice, and the first detector that returns a
     * type claims the device.
     */
    private final List<DeviceFactory.Detector> mDetectors = new LinkedList<>();
    /**
     * Set in onCreate from the system manager. It is null on hardware without an adapter, which
     * both startLeScan forms check for.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * In-process binder that hands callers the service object itself, so they call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null when the hardware has no Bluetooth adapter.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // one callback per device type, each bound to the GATT service of that device
        registerGattCallbacks(new SpectroPrintGattCallback(this, 4, GattServices.SPECTRO_2));

        // The integer passed to each callback is the device type that getCallback later matches
        // against detector output.
        registerGattCallbacks(new SpectroGattCallback(this, 3, GattServices.COLOR_MUSE_PRO));

        // Types 16 and 17 both use the THERMA_3 service, each through its own callback instance.
        registerGattCallbacks(new ThermaGattCallback(this, 16, GattServices.THERMA_3));
        registerGattCallbacks(new ThermaGattCallback(this, 17, GattServices.THERMA_3));

        registerGattCallbacks(new SpectroGattCallback(this, 2, GattServices.SPECTRO));
        registerGattCallbacks(new SpectroGattCallback(this, 7, GattServices.COLOR_MUSE_2));

        registerGattCallbacks(new ThermaGattCallback(this, 1, GattServices.THERMA));
        registerGattCallbacks(new ColorMuseGattCallback(this, 0, GattServices.COLOR_MUSE));

        // Registration order sets detector priority: ColorMuse is tried first and General last.
        registerDetector(new InternalDetectors.ColorMuse());
        registerDetector(new InternalDetectors.Therma2());
        registerDetector(new InternalDetectors.General());

        // Called last, after all callbacks and detectors are registered.
        OperationManager.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder, and so the same service instance.
        return mBinder;
    }

    public int getConnectedCount() {
        // Keys come from the map itself, so requireBle cannot throw here.
        int total = 0;
        for (BluetoothDevice device : deviceMap.keySet()) {
            if (requireBle(device).isConnected()) {
                total++;
            }
        }
        return total;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        // Filters a copy while iterating the original key set, so removing a disconnected device
        // never modifies the collection being iterated.
        List<BluetoothDevice> devices = new ArrayList<>(deviceMap.keySet());
        for (BluetoothDevice device: deviceMap.keySet()) {
            if (!requireBle(device).isConnected()) {
                devices.remove(device);
            }
        }
        return devices;
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        // A device never added to the map counts as not connected.
        if (deviceMap.containsKey(device)) {
            return requireBle(device).isConnected();
        }
        return false;
    }

    public void connectDevice(BluetoothDevice device) {
        // Unknown devices are silently ignored; a device must first enter the map through
        // putBluetoothDevice or newBluetoothDevice.
        if (deviceMap.containsKey(device)) {
            requireBle(device).connect(this, device);
        }
    }

    public void disconnectDevice(BluetoothDevice device) {
        if (deviceMap.containsKey(device)) {
            requireBle(device).disconnect(device);
        }
    }

    public void sortBySignalStrength(List<BluetoothDevice> devices) {
        // Sorts in place, strongest signal first, because o2 is compared against o1. With RSSI -40
        // and -70, compare gives a positive result for (-70, -40), so the -40 device comes first.
        // Throws IllegalArgumentException if any device is missing from the map.
        Collections.sort(devices, (o1, o2) -> {
            BlueGeckoController o1Device = getBleDevice(o1);
            BlueGeckoController o2Device = getBleDevice(o2);
            if (o1Device == null || o2Device == null) throw new IllegalArgumentException("unknown bluetooth device...");
            return Integer.compare(o2Device.getRssiStrength(), o1Device.getRssiStrength());
        });
    }

    /**
     * Put a bluetooth device in manually, for which you already have discovered the
     * device type.
     *
     * @param device the bluetooth device
     * @param type   the device type
     */
    public void putBluetoothDevice(BluetoothDevice device, int type) {
        // A duplicate call keeps the existing controller, and the new type is ignored.
        if (deviceMap.containsKey(device)) return;
        // Throws RuntimeException when no callback is registered for this type, before the map is
        // touched.
        BluetoothGattCallback callback = getCallback(type);
        deviceMap.put(device, new BlueGeckoController(callback));
    }

    /**
     * Returns true when the device was already known or a detector recognised it. Returns false
     * when the record lists no service UUIDs or no detector matches. A result without a scan
     * record throws NullPointerException.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        // this block parses the ble advertising packet
        ScanRecord scanRecord = Objects.requireNonNull(result.getScanRecord(), "ScanResult has no scan record");
        if (scanRecord.getServiceUuids() == null) {
            return false;
        }
        BluetoothDevice bluetoothDevice = result.getDevice();
        // For a known device only the RSSI is refreshed, and the detectors are not run again, so
        // its type stays fixed.
        if (deviceMap.containsKey(bluetoothDevice)) {
            //update the signal strength in the existing gecko service
            BlueGeckoController gecko = deviceMap.get(bluetoothDevice);
            if (gecko != null) {
                gecko.setRssiStrength(result.getRssi());
            }
            return true;
        }
        // The name is read only when BLUETOOTH_CONNECT is granted; otherwise an empty string is
        // logged in its place.
        Log.d("com.welnemex.therma", "bluetooth_device: " + (checkSelfBleConnectPermission() ? bluetoothDevice.getName() : "") + " address: " + bluetoothDevice.getAddress());
        for (DeviceFactory.Detector detector : mDetectors) {
            Integer type = detector.getDeviceType(scanRecord);
            if (type != null) {
                // The controller gets the callback for the detected type, the advertising packet
                // the detector extracts from the record, and the current RSSI.
                deviceMap.put(bluetoothDevice, new BlueGeckoController(getCallback(type), detector.getAdvertisingPacket(scanRecord), result.getRssi()));
                return true;
            }
        }
        Log.d("com.welnemex.therma", "unrecognized device from scan record");

        return false;
    }

    /**
     * Starts a bluetooth scan with the specified parameters.
     *
     * @param scanFilters   - a list of filters to specify which results to listen to
     * @param scanSettings - specifies the operation mode of the scan
     * @param scanCallback -  a callback that is triggered when a advertisement packet is seen
     * @return true if the scan could be started
     */
    public boolean startLeScan(List<ScanFilter> scanFilters, ScanSettings scanSettings, ScanCallback scanCallback) {
        // Returns false without scanning when the adapter is missing or disabled, or when the scan
        // permission is denied.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if (!checkSelfBleScanPermission()) {
            Log.e("com.welnemex.therma", "missing BLUETOOTH_SCAN permission");
            return false;
        }
        mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        return true;
    }

    /**
     * Starts a bluetooth scan with a given BLE device scan record filter
     *
     * @param scanFilters  list of ble filters to be matched against in the scan
     * @param scanCallback callback to be triggered when a matching packet is seen
     */
    public void startLeScan(List<ScanFilter> scanFilters, ScanCallback scanCallback) {
        // Builds balanced-mode settings and, on API 23 and later, asks for few advertisements per
        // filter with aggressive matching. It returns nothing; use the three-argument form to
        // learn whether the scan started.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        final ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        startLeScan(scanFilters, builder.build(), scanCallback);
    }

    /**
     * Stop the scan that was started previously with the given scan callback.
     *
     * @param scanCallback          the scan callback used to start the scan
     * @see ScanCallback
     */
    public void stopLeScan(ScanCallback scanCallback) {
        // Returns early when the platform gives no LE scanner, which happens while Bluetooth is
        // off.
        if (mBluetoothAdapter.getBluetoothLeScanner() == null) return;
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Check whether Bluetooth permissions are granted, only valid above Android API 31
     *
     * @return whether the app has BLUETOOTH_CONNECT permission. always true below Android 12
     */
    public boolean checkSelfBleConnectPermission() {
        // BLUETOOTH_CONNECT exists only from API 31 (S); earlier versions grant Bluetooth access
        // at install time, hence true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return whether the app has BLUETOOTH_SCAN permission. always true below Android 12
     */
    public boolean checkSelfBleScanPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    public String getDeviceName(BluetoothDevice device) {
        // Without BLUETOOTH_CONNECT the name is reported as "UNKNOWN" rather than read.
        if (checkSelfBleConnectPermission()) {
            return device.getName();
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * @param bluetoothDevice the physical bluetooth device to identify the GATT service by
     * @return the gecko service corresponding to the bluetooth device, or null if the device
     * is unknown.
     */
    public BlueGeckoController getBleDevice(BluetoothDevice bluetoothDevice) {
        return deviceMap.get(bluetoothDevice);
    }

    /**
     * Throws NullPointerException with a message for unknown devices. Callers in this class check
     * containsKey first or iterate the map's own keys.
     */
    public BlueGeckoController requireBle(BluetoothDevice bluetoothDevice) {
        BlueGeckoController service = deviceMap.get(bluetoothDevice);
        return Objects.requireNonNull(service, "Bluetooth device missing from map");
    }

    /**
     * Request the signal strength of a known device.
     *
     * @param bluetoothDevice the bluetooth device to send the request
     */
    public void requestSignalStrength(BluetoothDevice bluetoothDevice) {
        // No-op for devices not in the map.
        BlueGeckoController controller = deviceMap.get(bluetoothDevice);
        if (controller == null) return;
        controller.requestRSSI();
    }

    /**
     * Read battery level, charging status, firmware version and scan counts, request the serial,
     * confirm the connection and request the signal strength.
     */
    public void refreshDevice(BluetoothDevice device) {
        // Returns early for unknown or disconnected devices. It issues battery, charging and
        // firmware reads, then posts a SerialReadEvent instead of reading the serial directly,
        // then sends the connection confirm and RSSI request, then reads scan counts. Each read is
        // skipped when the controller lacks that characteristic.
        BlueGeckoController bleDevice = deviceMap.get(device);
        if (bleDevice == null) return;
        if (!isDeviceConnected(device)) return; // dont read if already disconnected
        if (hasCharacteristic(device, BluetoothLeService.Characteristics.BATTERY)) {
            bleDevice.read(BluetoothLeService.Characteristics.BATTERY);
        }
        if (hasCharacteristic(device, BluetoothLeService.Characteristics.STATUS_CHARGING)) {
            bleDevice.read(BluetoothLeService.Characteristics.STATUS_CHARGING);
        }
        if (hasCharacteristic(device, BluetoothLeService.Characteristics.FIRMWARE_VERSION)) {
            bleDevice.read(BluetoothLeService.Characteristics.FIRMWARE_VERSION);
        }
        if (hasCharacteristic(device, BluetoothLeService.Characteristics.SERIAL)) {
            EventBus.getDefault().post(new SerialReadEvent(device));
        }
        bleDevice.sendConnectionConfirm();
        bleDevice.requestRSSI();

        if (hasCharacteristic(device, BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS)) {
            bleDevice.read(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS);
        }
    }

    public boolean hasCharacteristic(BluetoothDevice device, String charUUID){
        // Unknown devices report no characteristics.
        BlueGeckoController service = deviceMap.get(device);
        if (service != null) {
            return service.has(charUUID);
        }
        return false;
    }

    public void readCharacteristic(BluetoothDevice device, String characteristic) {
        // Ignored for devices not in the map.
        if (deviceMap.containsKey(device)) deviceMap.get(device).read(characteristic);
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, String value) {
        if (deviceMap.containsKey(device)) {
            // the string is sent encoded as US-ASCII
            byte[] data = value.getBytes(StandardCharsets.US_ASCII);
            // Characters outside ASCII are replaced by '?' during encoding. The whole array is
            // written from offset 0.
            requireBle(device).write(uuid,
                    data, 0, data.length);
        }
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, byte[] data) {
        if (deviceMap.containsKey(device)) {
            // Sends the entire array from offset 0; no-op for unknown devices.
            requireBle(device).write(uuid,
                    data, 0, data.length);
        }
    }

    // CALLBACKS AND DETECTORS

    public void unregisterGattCallbacks(BluetoothGattCallback callback) {
        // Removes the first equal instance only. Controllers already created keep the callback
        // they were built with.
        mGattCallbacks.remove(callback);
    }

    public void registerGattCallbacks(BluetoothGattCallback callback) {
        // Duplicates are allowed; getCallback returns the earliest match.
        mGattCallbacks.add(callback);
    }

    public void unregister(DeviceFactory.Detector detector) {
        mDetectors.remove(detector);
    }

    public void registerDetector(DeviceFactory.Detector detector) {
        // Appended last, so it is consulted after every detector already registered.
        mDetectors.add(detector);
    }

    public List<DeviceFactory.Detector> getDetectors() {
        // Returns the live list, so a caller's changes alter detection order for later scans.
        return mDetectors;
    }

    public List<BluetoothGattCallback> getCallbacks() {
        // Returns the live list, so a caller's changes affect which callback getCallback finds.
        return mGattCallbacks;
    }

    private BluetoothGattCallback getCallback(Integer type) {
        // Linear search in registration order. With only the onCreate callbacks, type 5 matches
        // none and the exception below is thrown.
        for (BluetoothGattCallback callback : mGattCallbacks) {
            if (callback.getDeviceType() == type) return callback;
        }
        throw new RuntimeException("Device not supported (missing creator). Did you forget to register the device type in the DeviceFactory.");
    }
}
