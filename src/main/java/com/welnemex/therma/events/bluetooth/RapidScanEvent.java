package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A RAPID_SCAN notification: channel count n (uint8), n dark then n light readings (uint16
 * big-endian each).
 */
public class RapidScanEvent extends BluetoothDeviceEvent {
    private final int[] dark;
    private final int[] light;

    public RapidScanEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // With n = 2 the value needs 1 + 2 * 2 + 2 * 2 = 9 bytes; fewer throw
        // BufferUnderflowException, and extra bytes are ignored.
        int n = buffer.get() & 0xFF;
        dark = new int[n];
        light = new int[n];
        // getChar reads each reading unsigned, 0 to 65535.
        for (int i = 0; i < n; i++) dark[i] = buffer.getChar();
        for (int i = 0; i < n; i++) light[i] = buffer.getChar();
    }

    public int[] getDark() {
        return dark;
    }

    public int[] getLight() {
        return light;
    }
}
