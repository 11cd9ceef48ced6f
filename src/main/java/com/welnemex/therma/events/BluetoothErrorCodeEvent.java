package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothDeviceEvent;

/**
 * An ERROR_NOTIFICATION notification: one error code byte; SCAN_FAILED means the requested scan
 * could not be taken.
 */
public class BluetoothErrorCodeEvent extends BluetoothDeviceEvent {
    public static final int SCAN_FAILED = 1;
    private final int errorCode;

    public BluetoothErrorCodeEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // The code byte is read unsigned (0 to 255); an empty value gives 0, which is not
        // SCAN_FAILED.
        errorCode = value.length > 0 ? value[0] & 0xFF : 0;
    }

    public boolean isScanError() {
        return errorCode == SCAN_FAILED;
    }
}
