/*
 * A React Native bridge module that lets JavaScript turn on Bluetooth and location, find BLE color
 * instruments, connect to one, and then run scans, calibrations and device queries on it. Results
 * go back to JavaScript by resolving or rejecting a promise, or as events sent through
 * Utility.sendEvent and Utility.sendErrorEvent. Discovery and direct connect share the one
 * discoveryCallback field, so only one scan runs at a time. A low-power search held in
 * lowPowerSearchTask competes with direct connects: each entry point ignores a request for the
 * address already being sought and cancels a search for a different one. After a connection
 * completes, onDeviceReady registers this module for button presses and remote disconnects and
 * emits the device info.
 */
package com.welnemex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WindowFocusChangeListener;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.welnemex.bluetooth.BatchableInstrument;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.bluetooth.OnButtonPressListener;
import com.welnemex.bluetooth.OnColorCaptureListener;
import com.welnemex.bluetooth.OnDisconnectListener;
import com.welnemex.bluetooth.ScanCount;
import com.welnemex.bluetooth.SpectroInfo;
import com.welnemex.color.ColorScan;
import com.welnemex.controllers.CapDetectorManager;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The connected instrument reports button presses and remote disconnects straight into this module
 * through the two listener interfaces.
 */
public class ColorInstrumentModule extends ReactContextBaseJavaModule implements OnButtonPressListener, OnDisconnectListener {
    static final String SDK_TAG = "Variable-SDK";
    /**
     * One request code serves both the location settings screen and the Bluetooth enable intent.
     */
    private static final int ENABLE_REQUEST = 1000;
    /**
     * Non-null while a scan started by discoverPeripherals or connectTo is set up.
     * discoverPeripherals treats a non-null value as a scan in progress and refuses to start
     * another.
     */
    private ScanCallback discoveryCallback;
    /**
     * The running low-power search, if any. It is cleared by onDeviceReady, connectTo and
     * haltConnect, and replaced when a search for a different address is requested.
     */
    private LowPowerSearchAndConnect lowPowerSearchTask;

    /**
     * Tracks cap detection per peripheral; its reference values are fetched again after a
     * successful calibration.
     */
    private CapDetectorManager mCapDetectorManager = new CapDetectorManager();

    public ColorInstrumentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns null when the Bluetooth system service is unavailable. Callers treat that as no
     * Bluetooth support.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            return manager.getAdapter();
        } else {
            return null;
        }
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * A NullPointerException here means the SDK singleton or its connection manager is not set up
     * yet. It is logged and turned into null, so callers report "not connected" instead of
     * crashing.
     */
    private ColorInstrument getConnectedColorimeter() {
        try {
            return Variable.instance().getConnectionManager().getConnectedPeripheral();
        } catch (NullPointerException e) {
            Log.wtf(SDK_TAG, "do not ignore this error. caught null pointer. sdk is not initialized");
            return null;
        }
    }

    @ReactMethod
    public void requestLocationON(final Promise locationServicesPromise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            locationServicesPromise.resolve(true);
            return;
        }
        activity.startActivityForResult(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_REQUEST);
        getReactApplicationContext().addWindowFocusChangeListener(new WindowFocusChangeListener() {
            // Null until the first focus change. The first callback, normally the app losing focus
            // as settings open, only records the state. A later callback with hasFocus true
            // resolves, for example false then true.
            private Boolean previousFocusState = null;

            @Override
            public void onWindowFocusChange(boolean hasFocus) {
                ReactApplicationContext context = getReactApplicationContext();

                Log.d(SDK_TAG, " window changed focus " + hasFocus);
                if (previousFocusState != null && hasFocus) {
                    // after the location settings window has come to focus
                    LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // Either the GPS or the network provider being enabled counts as location
                    // being on.
                    boolean locationEnabled = location.isProviderEnabled(LocationManager.GPS_PROVIDER) || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    locationServicesPromise.resolve(locationEnabled);
                    // Removing the listener stops later focus changes from resolving the same
                    // promise again.
                    context.removeWindowFocusChangeListener(this);
                }
                previousFocusState = hasFocus;
            }
        });
    }

    @ReactMethod
    public void enableBluetooth(final Promise promise) {
        if (getBluetoothAdapter() == null) {
            Log.d(SDK_TAG, "No bluetooth support");
            rejectPromise(promise, VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (getBluetoothAdapter().isEnabled()) {
            promise.resolve("enabled");
            return;
        }
        if (getCurrentActivity() == null) {
            promise.reject("8000", "Current activity not available");
            return;
        }
        // Below Android 12 (S) the BLUETOOTH_CONNECT runtime permission does not exist, so it
        // counts as granted.
        boolean hasBluetoothConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (getReactApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);

        if (!hasBluetoothConnectPermission) {
            // After requesting the permission the promise is rejected; the caller has to call
            // again once the permission is granted.
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 500);
            rejectPromise(promise, VariableException.MISSING_ANDROID_PERMISSION);
            return;
        }
        // The result listener is registered before the enable dialog is launched at the end of
        // this method, so the result cannot arrive while no listener is in place.
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode != ENABLE_REQUEST) {
                    return;
                }
                // Anything but Activity.RESULT_OK, including cancel, rejects.
                if (resultCode == Activity.RESULT_OK) {
                    promise.resolve("enabled");
                } else {
                    // user did not enable bluetooth.
                    promise.reject("8001", "User refused to enable");
                }
                // The listener removes itself after the first result with this request code, so a
                // later enable request gets a fresh listener and promise.
                getReactApplicationContext().removeActivityEventListener(this);
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
        getCurrentActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_REQUEST);
    }

    @ReactMethod
    public void discoverPeripherals(ReadableMap options) {
        if (options.hasKey("low_power_scan")) {
            // Without an initialized SDK, error code 10 is sent as an event and nothing starts.
            if (VariableColorModule.variable == null) {
                Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
                return;
            }
            ReadableMap lowPowerScan = options.getMap("low_power_scan");
            // A missing low_power_scan map or peripheral_id throws here instead of starting a
            // search for nothing.
            Objects.requireNonNull(lowPowerScan);
            String bluetoothAddress = lowPowerScan.getString("peripheral_id");
            if (this.lowPowerSearchTask != null) {
                // A repeated request for the address already being searched is dropped, so the
                // running task keeps going undisturbed.
                if (this.lowPowerSearchTask.getBluetoothAddress().equals(bluetoothAddress)) {
                    Log.d(SDK_TAG, "ignoring new lower power search requests as it is for a device already being searched for");
                    return;
                }
                // bluetooth address provided is different than the address of the task
                this.lowPowerSearchTask.cancel();
            }

            Objects.requireNonNull(bluetoothAddress);
            this.lowPowerSearchTask = LowPowerSearchAndConnect.start(this, bluetoothAddress);
            return;
        }
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }
        // A running connectTo scan also occupies this field, so discovery reports 8996 until that
        // scan stops or connects.
        if (this.discoveryCallback != null) {
            Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(8996, "discovery-already-in-progress"));
            return;
        }
        // Without a "devices" array the method returns without scanning or sending any event.
        ReadableArray devicesToConnect = options.getArray("devices");
        if (devicesToConnect == null) {
            return;
        }
        this.discoveryCallback = new ScanCallback() {
            // Each call creates a new callback, so this list holds only devices seen during the
            // current scan.
            List<BluetoothDevice> devices = new ArrayList<>();

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Variable variable = VariableColorModule.variable;
                if (variable == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }
                ConnectionManager connectionManager = variable.getConnectionManager();
                // The LE service decides whether a result counts as a new instrument. The contains
                // check keeps a device from being added twice when it advertises again.
                boolean newBluetoothDevice = connectionManager.getBluetoothLEService().newBluetoothDevice(result);

                if (newBluetoothDevice && !this.devices.contains(result.getDevice())) {
                    this.devices.add(result.getDevice());
                    // The list is re-sorted by signal strength on every addition. Each event
                    // carries the complete ordered list, not just the newest device.
                    connectionManager.getBluetoothLEService().sortBySignalStrength(this.devices);

                    WritableArray deviceInfoList = Arguments.createArray();
                    for (BluetoothDevice bd : this.devices) {
                        WritableMap deviceInfo = JSONUtility.convert(connectionManager, bd);
                        // A device that cannot be converted stays in the list but is left out of
                        // this and every later event.
                        if (deviceInfo == null) {
                            Log.d(SDK_TAG, "discovery ignored" + bd.getAddress());
                            continue;
                        }
                        deviceInfoList.pushMap(deviceInfo);
                    }
                    WritableMap obj = Arguments.createMap();
                    obj.putArray("devices", deviceInfoList);
                    Utility.sendEvent(getReactApplicationContext(), "didDiscoverPeripheral", obj);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Utility.sendErrorEvent(getReactApplicationContext(), new BluetoothDiscoveryException(errorCode));
            }
        };
        // Balanced scan mode. On Android 6 (M) and above, a match is reported only after a few
        // advertisements, and aggressive matching accepts weaker signals.
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        // Without BLUETOOTH_SCAN permission an error event is sent, no scan starts and
        // discoveryCallback is cleared, so a later discovery call can start one.
        if (this.checkSelfBleScanPermission()) {
            // A null filter list means results for all nearby advertisers reach the callback.
            bluetoothAdapter.getBluetoothLeScanner().startScan(null, settingsBuilder.build(), this.discoveryCallback);
        } else {
            this.discoveryCallback = null;
        }
    }

    /**
     * Below Android 12 (S) this is always true. When the permission is missing, the error event is
     * sent here, so callers only need to skip the scan call.
     */
    private boolean checkSelfBleScanPermission() {
        boolean hasBluetoothScanPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
        if (!hasBluetoothScanPermission) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.MISSING_ANDROID_PERMISSION);
        }
        return hasBluetoothScanPermission;
    }

    @ReactMethod
    public void stopDiscovery() {
        if (VariableColorModule.variable == null) return;
        if (this.discoveryCallback == null) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }
        if (this.checkSelfBleScanPermission()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(this.discoveryCallback);
            this.discoveryCallback = null;
        }
    }

    @ReactMethod
    public void connectTo(final String peripheralID, boolean enableMultiConnect) {
        if (lowPowerSearchTask != null) {
            // cancelling low power search if running...
            if (peripheralID.equals(lowPowerSearchTask.getBluetoothAddress())) {
                Log.d(SDK_TAG, "ignoring direct connect request. [reason: bluetooth address provided is already being connected to from low_power_search_and_connect call]");
                return;
            }
            lowPowerSearchTask.cancel();
            lowPowerSearchTask = null;
        }
        if (VariableColorModule.variable == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), new VariableException(10, "sdk-not-initialized"));
            return;
        }
        final BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_ADAPTER_MISSING);
            return;
        }
        if (!adapter.isEnabled()) {
            Utility.sendErrorEvent(getReactApplicationContext(), VariableException.BLUETOOTH_DISABLED);
            return;
        }
        // Any discovery scan is stopped first so this method can take over the shared callback
        // field.
        if (this.discoveryCallback != null) {
            stopDiscovery();
        }

        discoveryCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (VariableColorModule.variable == null) {
                    Log.d(SDK_TAG, "ignoring onScan sdk not initialized");
                    return;
                }
                if (result.getDevice().getAddress().equals(peripheralID)) {
                    // A result arriving after this scan was stopped or replaced is ignored, so
                    // connect is called once for the device.
                    if (discoveryCallback != this) return;
                    Log.d(SDK_TAG, "onScanResult now connecting to device " + peripheralID);
                    if (checkSelfBleScanPermission()) {
                        // The scan is stopped with this callback before connecting, and
                        // discoveryCallback is cleared so a later discovery can start.
                        adapter.getBluetoothLeScanner().stopScan(this);
                        discoveryCallback = null;
                    }
                    // Forwards to the module's own handlers with a null promise. The device info
                    // then goes out as a CONNECTION_COMPLETE event instead of resolving a promise.
                    DeviceConnectionListener connectionListener = new DeviceConnectionListener() {
                        @Override
                        public void onStateChange(int previousState, int currentState, Object object) {
                            ColorInstrumentModule.this.onStateChange(previousState, currentState, object);
                        }

                        @Override
                        public void onDeviceReady(ColorInstrument device) {
                            ColorInstrumentModule.this.onDeviceReady(device, null);
                        }
                    };

                    // Registers the scan result with the LE service, as the discovery path does,
                    // before asking the connection manager to connect to that device.
                    Variable.instance().getConnectionManager().getBluetoothLEService().newBluetoothDevice(result);
                    // Connection failures are reported only as error events.
                    Variable.instance().getConnectionManager().connect(result.getDevice(), connectionListener,
                            error -> Utility.sendErrorEvent(getReactApplicationContext(), error));
                } else {
                    Log.d(SDK_TAG, "com.welnemex.therma [ColorInstrumentModule.onScanResult] found peripheral, but did not match expected address" + result.getDevice().getAddress() + " but expected" + peripheralID);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Utility.sendErrorEvent(getReactApplicationContext(), new BluetoothDiscoveryException(errorCode));
            }
        };
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT);
            settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        if (this.checkSelfBleScanPermission()) {
            adapter.getBluetoothLeScanner().startScan(null, settingsBuilder.build(), discoveryCallback);
        } else {
            discoveryCallback = null;
        }
    }

    @ReactMethod
    public void haltConnect() {
        stopDiscovery();
        if (this.lowPowerSearchTask != null) {
            this.lowPowerSearchTask.cancel();
            this.lowPowerSearchTask = null;
        }
        if (VariableColorModule.variable != null) {
            VariableColorModule.variable.getConnectionManager().multiConnectStop();
        }

    }

    @ReactMethod
    public void requestCapStatus(Promise promise) {
        final ColorInstrument colorimeter = getConnectedColorimeter();
        if (colorimeter == null) {
            promise.reject("9900", "not connected");
            return;
        }
        if (this.mCapDetectorManager.isDetecting(colorimeter.getPeripheral())) {
            promise.reject("9999", "operation already running");
            return;
        }
        this.mCapDetectorManager.detect(colorimeter.getPeripheral(), capClosed -> {
            WritableMap obj = Arguments.createMap();
            String status = capClosed ? "closed" : "open";
            obj.putString("status", status);
            promise.resolve(obj);
        });
    }

    @ReactMethod
    public void disconnect(final Promise promise) {
        ColorInstrument colorimeter = getConnectedColorimeter();
        if (colorimeter == null) {
            promise.reject("9900", "not connected");
            return;
        }
        // The one-shot listener clears both listeners before resolving, leaving the instrument
        // with no callbacks into this module.
        colorimeter.setDisconnectListener(peripheral -> {
            colorimeter.setDisconnectListener(null);
            colorimeter.setButtonPressListener(null);
            promise.resolve(null);
        });
        colorimeter.disconnect();
    }

    @ReactMethod
    public void isConnected(Callback callback) {
        // True only when the SDK is initialized and has a connected peripheral.
        callback.invoke(getConnectedColorimeter() != null);
    }

    @ReactMethod
    public void getDeviceInfo(final Promise promise) {
        ColorInstrument colorimeter = getConnectedColorimeter();
        if (colorimeter == null) {
            promise.reject("9900", "not connected");
            return;
        }
        getDeviceInfo(promise, colorimeter);
    }

    /**
     * Fills the map synchronously, then requests battery, then charging status inside the battery
     * callback. The result is delivered only when the charging callback fires. A null promise
     * sends the map as a CONNECTION_COMPLETE event instead.
     */
    private void getDeviceInfo(final Promise promise, ColorInstrument colorimeter) {
        WritableMap obj = Arguments.createMap();
        obj.putString("serial", colorimeter.getSerial());
        obj.putString("peripheral_id", colorimeter.getPeripheral().getAddress());
        String fwText = colorimeter.getFirmwareText(getReactApplicationContext());
        // Removes every "v" in the firmware text, so "v1.2.3" becomes "1.2.3".
        fwText = fwText.replace("v", "");
        obj.putString("firmware_version", fwText);
        obj.putString("model", colorimeter.getModel());
        // Only Spectro and ColorMusePro instruments get a "device_info" map, parsed from the
        // serial number.
        if (ColorInstrument.isSpectro(colorimeter) || ColorInstrument.isColorMusePro(colorimeter)) {
            Version version = SpectroInfo.parseAnnVersion(colorimeter.getSerial());

            WritableMap parsedData = Arguments.createMap();
            parsedData.putString("descr", version.getDescription());
            parsedData.putString("version", version.getVersion());
            parsedData.putString("name", version.getName());
            obj.putMap("device_info", parsedData);
        }
        if (colorimeter instanceof BatchableInstrument) {
            obj.putString("batch", ((BatchableInstrument) colorimeter).getBatch());
        }
        // Counts are put as doubles because the bridge map has no long type. When the instrument
        // has no counts, both keys are omitted.
        if (colorimeter.getScanCounts() != null) {
            ScanCount scanCount = colorimeter.getScanCounts();
            obj.putDouble("scan_count", scanCount.getLifetimeScanCount());
            obj.putDouble("last_cal_scan_count", scanCount.getLastCalibrationScanCount());
        }

        colorimeter.requestBattery((batteryInstrument, batteryLevel, voltage) -> {
            obj.putInt("battery_level", batteryLevel);
            obj.putDouble("battery_voltage", voltage);

            colorimeter.requestChargingIndication((chargingInstrument, isDocked, isCharging) -> {
                // The docked flag is reported under "is_charged".
                obj.putBoolean("is_charged", isDocked);
                obj.putBoolean("is_charging", isCharging);
                if (promise != null) {
                    promise.resolve(obj);
                } else {
                    Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.CONNECTION_COMPLETE, obj);
                }
            });
        });
    }

    @ReactMethod
    public void setKeepAlive(boolean enabled) {
        if (getConnectedColorimeter() != null) {
            getConnectedColorimeter().setKeepAlive(enabled);
        }
    }

    @ReactMethod
    public void setCalibration(ReadableArray readableArray, Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        List<ColorScan> calibrations = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 0; i < readableArray.size(); i++) {
            Object map = JSONUtility.recursivelyDeconstructReadableMap(readableArray.getMap(i));
            calibrations.add(ColorScan.create(gson.toJson(map)));
        }
        getConnectedColorimeter().setCalibrationScans(calibrations, (colorInstrument, error) -> {
            if (error != null) {
                rejectPromise(promise, error);
                return;
            }
            mCapDetectorManager.fetchReferenceValues((colorInstrument.getPeripheral()));
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void requestColorScan(ReadableMap options, Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        OnColorCaptureListener onComplete = new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument instrument, ColorScan colorScan) {
                promise.resolve(JSONUtility.convert(colorScan.toMap()));
            }

            @Override
            public void onSpectrumCapture(ColorInstrument instrument, ColorScan colorScan) {
                promise.resolve(JSONUtility.convert(colorScan.toMap()));
            }
        };
        if (!options.hasKey("measurement_mode")) {
            getConnectedColorimeter().requestColorScan(onComplete, error -> rejectPromise(promise, error));
        } else {
            // valueOf throws for a mode name that is not an exact enum constant name; such a
            // name rejects as a mode the instrument does not support.
            ColorInstrument.MeasurementModes mode;
            try {
                mode = ColorInstrument.MeasurementModes.valueOf(options.getString("measurement_mode"));
            } catch (IllegalArgumentException e) {
                rejectPromise(promise, VariableException.INCOMPATIBLE_MODE);
                return;
            }
            getConnectedColorimeter().requestColorScan(mode, onComplete, error -> rejectPromise(promise, error));
        }
    }

    @ReactMethod
    public void requestCalibrationScan(Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        getConnectedColorimeter().requestCalibration(new OnColorCaptureListener() {
            @Override
            public void onColorCapture(ColorInstrument instrument, ColorScan scan) {
                promise.resolve(JSONUtility.convert(scan.toMap()));
            }

            @Override
            public void onSpectrumCapture(ColorInstrument instrument, ColorScan colorScan) {
                promise.resolve(JSONUtility.convert(colorScan.toMap()));
            }
        }, error -> promise.reject(String.valueOf(error.getCode()), error.getMessage()));
    }

    @ReactMethod
    public void checkIsCalibrated(Promise promise) {
        if (getConnectedColorimeter() == null) {
            promise.reject("9900", "not_connected");
            return;
        }
        Log.d(SDK_TAG, "isCalibrated " + getConnectedColorimeter().isCalibrated());
        promise.resolve(getConnectedColorimeter().isCalibrated());
    }

    /**
     * A finished connection ends any low-power search. The module then registers for button and
     * disconnect callbacks and emits the device info, as a promise result or, when the promise is
     * null, as an event.
     */
    void onDeviceReady(ColorInstrument device, Promise promise) {
        this.lowPowerSearchTask = null;
        device.setButtonPressListener(this);
        device.setDisconnectListener(this);
        this.getDeviceInfo(promise, device);
    }

    /**
     * A repeated state 5 carries an Integer progress percentage, and a repeated state 2 carries a
     * discovered-device count. For example, 5 to 5 at 37 is dropped, while 40 is sent with
     * "calibrationFetchProgress".
     */
    void onStateChange(int previousState, int currentState, Object obj) {
        // progress updates in state 5 are only forwarded in steps of 10 percent
        if (previousState == currentState && currentState == 5
                && (int) obj % 10 != 0) {
            Log.d(SDK_TAG, "skipping " + obj + "% ");
            return;
        }
        WritableMap wm = Arguments.createMap();
        wm.putInt("previous_state", previousState);
        wm.putInt("current_state", currentState);
        if (previousState == 2 && currentState == 2) {
            wm.putInt("discoveredCount", (int) obj);
        }
        if (previousState == currentState && currentState == 5) {
            wm.putInt("calibrationFetchProgress", (int) obj);
        }
        Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.CONNECTION_STATE_CHANGE, wm);
    }

    @Override
    public void onButtonPress(ColorInstrument colorimeter) {
        Log.d(SDK_TAG, "onButtonPress inside java");
        WritableMap map = Arguments.createMap();
        map.putString("serial", colorimeter.getSerial());
        String fwText = colorimeter.getFirmwareText(getReactApplicationContext());
        map.putString("firmware_version", fwText);
        Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.BUTTON_PRESS, map);
    }

    @Override
    public void onDisconnect(BluetoothDevice device) {
        WritableMap map = Arguments.createMap();
        map.putString("peripheral_id", device.getAddress());
        // The serial is parsed from the BluetoothDevice, since no connected instrument object is
        // passed in here.
        map.putString("serial", VariableUtil.parseSerial(device));
        Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.REMOTE_DISCONNECTION, map);
    }

    /**
     * The numeric code becomes the string reject code, and a null message is replaced so the
     * reject always carries a reason.
     */
    private static void rejectPromise(final Promise promise, VariableException error) {
        String rejectReason = error.getMessage();
        if (rejectReason == null) {
            rejectReason = "no error message";
        }
        promise.reject(String.valueOf(error.getCode()), rejectReason);
    }


    @NonNull
    @Override
    public String getName() {
        return "Colorimeter";
    }
}
