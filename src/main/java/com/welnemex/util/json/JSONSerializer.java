/*
 * Converts Gson JSON arrays of numbers into float or double primitive arrays with the same length
 * and order.
 */
package com.welnemex.util.json;

import com.google.gson.JsonArray;

/**
 * JSON number arrays to primitive arrays; a null array (absent key) throws NullPointerException.
 */
public final class JSONSerializer {
    private JSONSerializer() {
    }

    public static float[] toFloatList(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) {
            // Each element must be convertible to a number by Gson, or the accessor throws; the
            // value is read as float.
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    public static double[] toDoubles(JsonArray array) {
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) {
            // Same walk as toFloatList, but each value keeps full double precision.
            out[i] = array.get(i).getAsDouble();
        }
        return out;
    }
}
