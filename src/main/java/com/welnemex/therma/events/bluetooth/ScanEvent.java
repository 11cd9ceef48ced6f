/*
 * Decodes a COLOR_SCAN value into three coordinates, stored widened to double.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A COLOR_SCAN read: three big-endian float32 raw sense values X, Y, Z.
 */
public class ScanEvent extends BluetoothDeviceEvent {
    private final double x;
    private final double y;
    private final double z;

    public ScanEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // ByteBuffer reads big-endian by default. Bytes 0–3, 4–7 and 8–11 give X, Y and Z. Extra
        // bytes are ignored, and fewer than twelve throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(value);
        x = buffer.getFloat();
        y = buffer.getFloat();
        z = buffer.getFloat();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
