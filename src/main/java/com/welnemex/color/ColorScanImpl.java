/*
 * Holds one scan read from a Gson JsonObject and serves it through the ColorScan interface;
 * ColorScan.create picks this class when the JSON has no "curve" key. The constructor reads each
 * value once into final fields, using -1 or an empty model string to mark a missing optional
 * value. toMap writes the values back under the same top-level keys and leaves out those markers,
 * so the keys in both places must be changed together. Lab lookups choose between the default and
 * the 10-degree adjusted color by observer, and no spectral curve is kept.
 */
package com.welnemex.color;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.util.json.JSONSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

class ColorScanImpl implements ColorScan {

    private final String batch;
    private final String serial;
    private final String model;
    private final long scanCount;
    private final double[] colorSense;
    private final float volts;
    private final LabColor adjustedLabColor;
    private final LabColor adjusted10DegreeLabColor;
    private final List<BatchedLabColor> batchedLabColors;
    private final GlossMeasurement gloss;

    /**
     * batch, serial and batched_labs are read with no presence check, so JSON without them fails
     * here; batched_labs must be an array, possibly empty.
     */
    ColorScanImpl(JsonObject object) {
        // required
        this.batch = object.get("batch").getAsString();
        this.serial = object.get("serial").getAsString();
        // optional
        if (object.has("model")) {
            this.model = object.get("model").getAsString();
        } else {
            this.model = "";
        }
        if (object.has("scan_count")) {
            this.scanCount = object.get("scan_count").getAsLong();
        } else {
            // -1 marks an absent count, and toMap leaves scan_count out when the value is -1.
            this.scanCount = -1;
        }
        this.colorSense = JSONSerializer.toDoubles(object.getAsJsonArray("raw_color"));

        if (object.has("battery")) {
            this.volts = object.get("battery").getAsFloat();
        } else {
            // -1 marks an absent battery reading; toMap compares against the same -1 before
            // writing "battery".
            volts = -1;
        }

        this.adjustedLabColor = new Lab(object.getAsJsonObject("adjusted_lab"));
        this.adjusted10DegreeLabColor = new Lab(object.getAsJsonObject("adjusted_lab_10_degree"));
        JsonArray batched = object.getAsJsonArray("batched_labs");
        batchedLabColors = new ArrayList<>(batched.size());
        for (JsonElement element : batched) {
            JsonObject lc = element.getAsJsonObject();
            // Each batched entry is one object holding both its batch name and the Lab values, so
            // the same object is passed to Lab.
            batchedLabColors.add(new BLC(
                    lc.get("batch").getAsString(),
                    new Lab(lc)));
        }

        if (object.has("gloss")) {
            gloss = new GlossMeasurement(object.getAsJsonObject("gloss"));
        } else {
            this.gloss = null;
        }

    }

    @Override
    public GlossMeasurement getGloss() {
        return gloss;
    }

    @Override
    public double[] getRawColor() {
        return colorSense;
    }

    /**
     * This is a requirement for the ColorScan and Colorable interfaces
     * @return LabColor for ColorScan
     */
    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminants, Observer observer) {
        // Every observer other than TEN_DEGREE gets the default adjusted color; a null observer
        // makes the enum switch throw.
        switch (observer) {
            case TEN_DEGREE:
                return adjusted10DegreeLabColor.toLab(illuminants);
            default:
                return adjustedLabColor.toLab(illuminants);
        }
    }

    @Override
    public Map<String, Object> toMap() {
        HashMap<String, Object> scanHashMap = new HashMap<>();
        scanHashMap.put("batch", batch);
        scanHashMap.put("serial", serial);
        if (!TextUtils.isEmpty(model)) scanHashMap.put("model", model);
        if (volts != -1) scanHashMap.put("battery", volts);
        if (scanCount != -1) scanHashMap.put("scan_count", scanCount);
        scanHashMap.put("raw_color", colorSense);
        scanHashMap.put("adjusted_lab", adjustedLabColor.toMap());
        scanHashMap.put("adjusted_lab_10_degree", adjusted10DegreeLabColor.toMap());
        List<Map<String, Object>> list = new ArrayList<>();
        for (BatchedLabColor batchedLabColor : batchedLabColors) {
            HashMap<String, Object> objectMap = new HashMap<>();
            objectMap.put("batch", batchedLabColor.getBatch());
            // Each batched entry is written as its batch name plus a nested "lab" map, converted
            // under the entry's own illuminant.
            objectMap.put("lab", batchedLabColor.toLab(batchedLabColor.getIlluminant()).toMap());
            list.add(objectMap);
        }
        scanHashMap.put("batched_labs", list);
        if (gloss != null) scanHashMap.put("gloss", gloss.toMap());
        return scanHashMap;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // The mode is not stored; it is worked out from the model and batch strings on each call.
        return ColorScanUtility.extractMeasurementMode(model, batch);
    }

    @Override
    public int toColor() {
        return adjustedLabColor.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLabColor.toHex();
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLabColor;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminants, Observer observer) {
        // Keeps only entries whose illuminant and observer both equal the arguments;
        // Objects.equals lets a null match a null, and no match gives an empty list.
        return batchedLabColors.stream()
                .filter(batch -> Objects.equals(batch.getIlluminant(), illuminants)
                        && Objects.equals(batch.getObserverAngle(), observer))
                .collect(Collectors.toList());
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // This kind of scan holds no spectral data, so the result is always null.
        return null;
    }


}
