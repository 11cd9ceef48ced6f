/*
 * Searches with a low-power scan for one instrument address and connects to it once seen. start
 * reads the shared VariableColorModule.variable for the Bluetooth service, builds the scan and
 * returns the task. Scan results go through the service's newBluetoothDevice check and are
 * counted. On the matching address the scan stops, connect begins, and state changes and readiness
 * go to the module until cancel. cancel sets the flag, stops the scan and cancels a connection in
 * progress; it has to run before another search is started for the same callbacks to go quiet.
 */
package com.welnemex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.DeviceConnectionListener;
import com.welnemex.therma.controllers.BluetoothLeService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches with a low-power scan for one address and connects to it once seen, reporting to the module as connectTo does.
 * While searching, every newly seen instrument raises state (2, 2, discovered count). The module keeps its React context
 * to itself, so failures are logged rather than sent as didError events.
 */
class LowPowerSearchAndConnect {
    private final ColorInstrumentModule module;
    private final String bluetoothAddress;
    /**
     * Distinct addresses seen so far; its size is the count reported in state (2, 2, n).
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Set once the target is found, so later scan results return early and connect is not called a
     * second time.
     */
    private BluetoothDevice connecting;
    /**
     * Once set, scan results are ignored and connection callbacks are not forwarded.
     */
    private boolean cancelled;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The shared SDK is read on each result; while it is null, results are ignored.
            Variable variable = VariableColorModule.variable;
            if (cancelled || connecting != null || variable == null) return;
            ConnectionManager connectionManager = variable.getConnectionManager();
            BluetoothLeService service = connectionManager.getBluetoothLEService();
            BluetoothDevice device = result.getDevice();
            // Results the service does not accept are dropped before counting.
            if (!service.newBluetoothDevice(result)) return;
            // Only a first sighting raises the count: a third distinct address gives
            // onStateChange(2, 2, 3), and repeats give nothing.
            if (seen.add(device.getAddress())) {
                module.onStateChange(2, 2, seen.size());
            }
            if (!device.getAddress().equals(bluetoothAddress)) return;
            Log.d(ColorInstrumentModule.SDK_TAG, "low power search found " + bluetoothAddress + ", connecting");
            // The scan stops before connecting, and connecting is set so that results still queued
            // return early.
            service.stopLeScan(this);
            connecting = device;
            connectionManager.connect(device, new DeviceConnectionListener() {
                @Override
                public void onStateChange(int previousState, int currentState, Object object) {
                    if (!cancelled) module.onStateChange(previousState, currentState, object);
                }

                @Override
                public void onDeviceReady(ColorInstrument instrument) {
                    if (!cancelled) module.onDeviceReady(instrument, null);
                }
            }, error -> Log.e(ColorInstrumentModule.SDK_TAG, "low power connect to " + bluetoothAddress + " failed: " + error.getCode() + " " + error.getMessage()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(ColorInstrumentModule.SDK_TAG, "low power search failed, scan error " + errorCode);
        }
    };

    private LowPowerSearchAndConnect(ColorInstrumentModule module, String bluetoothAddress) {
        this.module = module;
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * Needs VariableColorModule.variable to be set, since it is dereferenced here. An invalid
     * address gives null filters, so the scan is unfiltered and matching relies on the address
     * comparison in onScanResult.
     */
    static LowPowerSearchAndConnect start(ColorInstrumentModule module, String bluetoothAddress) {
        LowPowerSearchAndConnect task = new LowPowerSearchAndConnect(module, bluetoothAddress);
        BluetoothLeService service = VariableColorModule.variable.getConnectionManager().getBluetoothLEService();
        List<ScanFilter> filters = BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)
                ? Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(bluetoothAddress).build()) : null;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        // A scan that fails to start is only logged; the task is still returned so the caller can
        // cancel it.
        if (!service.startLeScan(filters, settings, task.scanCallback)) {
            Log.e(ColorInstrumentModule.SDK_TAG, "low power search not started: bluetooth off or BLUETOOTH_SCAN missing");
        }
        return task;
    }

    String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * The flag is set first so late callbacks stay silent. With no SDK set, the scan and
     * connection are not touched.
     */
    void cancel() {
        cancelled = true;
        Variable variable = VariableColorModule.variable;
        if (variable == null) return;
        ConnectionManager connectionManager = variable.getConnectionManager();
        connectionManager.getBluetoothLEService().stopLeScan(scanCallback);
        if (connecting != null) {
            connectionManager.cancelConnect(connecting);
        }
    }
}
