package com.welnemex.error;

/**
 * A failed BLE scan; scanError is the ScanCallback.onScanFailed error code.
 */
public class BluetoothDiscoveryException extends VariableException {
    private final int scanError;

    public BluetoothDiscoveryException(int scanError) {
        super(8997, "bluetooth discovery failed: " + scanError);
        this.scanError = scanError;
    }

    public int getScanError() {
        return scanError;
    }
}
