package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.BluetoothDeviceEvent;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * A CALIBRATION_CORRECTION_FACTOR value, as SpectroColorInstrument writes it: SENSE_VALUE_COUNT
 * unsigned 16-bit big-endian sense counts, round((v - 0.2) * 65535), then any gloss values as
 * signed 16-bit big-endian words. getSenseValues keeps that domain: counts, then gloss.
 */
public class CalibrationSenseValueEvent extends BluetoothDeviceEvent {
    public static final int SENSE_VALUE_COUNT = 31;
    private final float[] senseValues;

    public CalibrationSenseValueEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // A null value throws NullPointerException with this message.
        ByteBuffer buffer = ByteBuffer.wrap(Objects.requireNonNull(value, "no calibration sense values read"));
        // An odd trailing byte is ignored; e.g. 66 bytes give 33 values: 31 counts and 2 gloss
        // values.
        senseValues = new float[value.length / 2];
        for (int i = 0; i < senseValues.length; i++) {
            // getChar reads the counts unsigned (0 to 65535); getShort reads gloss signed.
            senseValues[i] = i < SENSE_VALUE_COUNT ? buffer.getChar() : buffer.getShort();
        }
    }

    public float[] getSenseValues() {
        return senseValues;
    }
}
