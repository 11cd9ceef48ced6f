/*
 * Holds one gloss reading: the sensor values, the gloss coefficients and the computed gloss, taken
 * from JSON or given directly. toMap writes them under the same three keys the JSON constructor
 * reads.
 */
package com.welnemex.color;

import com.google.gson.JsonObject;
import com.welnemex.util.json.JSONSerializer;

import java.util.HashMap;
import java.util.Map;

public class GlossMeasurement {

    private final float[] ambientSense;
    private final double[] coefficients;
    private final double gloss;

    public GlossMeasurement(JsonObject object) {
        ambientSense = JSONSerializer.toFloatList(object.getAsJsonArray("sense_values"));
        coefficients = JSONSerializer.toDoubles(object.getAsJsonArray("gloss_coefficients"));
        gloss = object.get("gloss").getAsDouble();
    }

    public GlossMeasurement(float[] ambientSense, double[] gloss_coeffs, double gloss) {
        this.ambientSense = ambientSense;
        coefficients = gloss_coeffs;
        this.gloss = gloss;
    }

    public double getGloss() {
        return gloss;
    }

    /**
     * Returns the stored array itself, so changes made by the caller change this measurement.
     */
    public float[] toRaw() {
        return ambientSense;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> scanData = new HashMap<>();
        scanData.put("gloss", gloss);
        scanData.put("gloss_coefficients", coefficients);
        scanData.put("sense_values", ambientSense);
        return scanData;
    }
}
