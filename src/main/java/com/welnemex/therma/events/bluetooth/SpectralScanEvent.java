package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A SPECTRAL_SCAN notification: sense count n (uint8), ambient count a (uint8), then n sense and a
 * ambient values (float32 big-endian each). With a = 0 there are no ambient values.
 */
public class SpectralScanEvent extends BluetoothDeviceEvent {
    private final float[] senseValues;
    private final float[] ambientSenseValues;

    public SpectralScanEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteBuffer.wrap(value);
        senseValues = new float[buffer.get() & 0xFF];
        int ambientCount = buffer.get() & 0xFF;
        // The float view starts at the buffer's position and keeps its big-endian order, but it
        // does not move that position, hence the next line. E.g. n = 3, a = 1 needs 2 + 12 + 4 =
        // 18 bytes.
        buffer.asFloatBuffer().get(senseValues);
        buffer.position(buffer.position() + 4 * senseValues.length);
        if (ambientCount > 0) {
            ambientSenseValues = new float[ambientCount];
            buffer.asFloatBuffer().get(ambientSenseValues);
        } else {
            ambientSenseValues = null;
        }
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    public float[] getAmbientSenseValues() {
        return ambientSenseValues;
    }
}
