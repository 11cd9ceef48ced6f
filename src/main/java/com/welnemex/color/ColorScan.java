package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorInstrumentColorScan;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.error.OnErrorListener;
import com.welnemex.search.ColorSearchTerm;

import java.util.Map;

/**
 * Read-only interface for performed scans
 *
 * The purpose of this, is to provide a single unified way for
 * accessing data from any ColorScan. ColorSearchTerms have
 * similar interfaces for use for matching colorTerminologies
 *
 */
public interface ColorScan extends ColorSearchTerm, Colorable {

    /**
     * Delegates to ColorScanUtility.recompute; results and failures arrive only through the two
     * listeners, not as a return value.
     */
    static void calculate(
            String batch,
            String model,
            double[] raw,
            ColorScanUtility.OnReCalculationCompleteListener listener,
            OnErrorListener errorListener) {
        ColorScanUtility.recompute(batch, model, raw, listener, errorListener);
    }

    /**
     * Chooses the implementation by shape: any JSON object holding a "curve" key becomes an
     * instrument scan, every other object a ColorScanImpl.
     */
    static ColorScan create(String json) {
        JsonObject object = new Gson().fromJson(json, JsonObject.class);
        if (object.has("curve")) {
            return new ColorInstrumentColorScan(object);
        } else {
            return new ColorScanImpl(object);
        }
    }

    /**
     * Returns gloss measurement if available
     * @return GlossMeasurement or null if not available
     */
    GlossMeasurement getGloss();

    /**
     * May return null; ColorScanImpl always does.
     */
    SpectralCurve getSpectralCurve();

    double[] getRawColor();

    /**
     * Adjusted color for the given illuminant and observer
     * @return LabColor
     */
    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);

    /**
     * Model name
     * @return String
     */
    String getModel();

    /**
     * Returns the MeasurementModes for a ColorScan
     * @return MeasurementModes
     */
    ColorInstrument.MeasurementModes getMeasurementMode();

    /**
     * Keys mirror the JSON names read by create, so the map can be serialized back into input for
     * it.
     */
    Map<String, Object> toMap();
}
