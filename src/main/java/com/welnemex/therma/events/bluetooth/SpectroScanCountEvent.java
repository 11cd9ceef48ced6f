package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A SPECTRO_SCAN_COUNTS value: lifetime scan count, then the lifetime count at the last
 * calibration (uint32 big-endian each).
 */
public class SpectroScanCountEvent extends BluetoothDeviceEvent {
    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;

    public SpectroScanCountEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // The mask keeps the unsigned value: bytes FF FF FF FF give 4294967295 rather than -1. The
        // value needs 8 bytes.
        lifetimeScanCount = buffer.getInt() & 0xFFFFFFFFL;
        lastCalibratedScanCount = buffer.getInt() & 0xFFFFFFFFL;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }
}
