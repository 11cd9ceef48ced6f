package com.welnemex.therma.util;

public final class ByteUtilities {
    private ByteUtilities() {
    }

    /**
     * Each float widens to double exactly.
     */
    public static double[] floatArrayToDoubleArray(float[] values) {
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return out;
    }

    /** Unsigned 16-bit value as two big-endian bytes. */
    public static byte[] charToByteArrayBE(char value) {
        // E.g. 0x1234 gives 12 34.
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    /** Signed 16-bit value as two big-endian bytes. */
    public static byte[] shortToByteArrayBE(short value) {
        // The cast keeps the low 8 bits, so the sign-extended shift gives the right byte: -2 gives
        // FF FE.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
