/*
 * Holds one color scan from an instrument: raw sense values, white-tile normalized values, battery
 * level, lifetime scan count, and a spectral curve from which the scan's own Lab, hex and packed
 * colors are computed on demand. A scan is built either from values captured by the instrument or
 * from a JSON object. toMap writes the same keys back, leaving out fields that are absent or hold
 * the -1 sentinel. Extra batched Lab colors can be attached, and they are returned after the
 * scan's own batch color. The serialization type decides whether toMap and getSpectralCurve expose
 * the curve or only derived Lab values.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.util.ByteUtilities;
import com.welnemex.util.json.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ColorInstrumentColorScan implements ColorScan {
    private final String                        batch;
    private final String                        model;
    private final SerializationType             serializedType;
    /**
     * Battery level; -1 when the JSON had no "battery" key, and toMap writes it only when it is
     * above -1.
     */
    private final float                         volts;
    private final float[]                       fieldTileNormalizedSenseValues;
    private final float[]                       manufacturerWhiteTileNormalizedSenseValues;
    private final double[]                      senseValues;
    private final SpectralCurve                 mCurve;
    /**
     * -1 means unknown, and toMap then omits scan_count.
     */
    private final long                          lifetimeScanCount;
    private final String                        serial;
    /**
     * Batched colors other than the scan's own batch; the collection object never changes, and
     * setAdditionalBatchedLabs replaces its contents.
     */
    private final Collection<BatchedLabColor>   additionalBatchedLabs = new ArrayList<>();
    private       GlossMeasurement              gloss;
    /**
     * Stays null from the value constructor until setShutterClosed is called; the JSON constructor
     * sets false when the key is absent, so toMap then always writes it.
     */
    private       Boolean                       isShutterClosed;

    /**
     * @param serializedType the type of scan this is
     * @param serial         the serial number of the device this scan originated from
     * @param model          the model number of the device that this scan originated from
     * @param batch          the batch of the scan
     * @param volts          the instrument battery level at the time of recording
     * @param rawColor       the raw color sense data values
     * @param wtNormalized   the field white tile normalized sense values
     * @param wtSpectrum     the manufacturer white tile normalized sense values, must not be null
     * @param curve          the spectral curve
     * @param lifetimeCount  the lifetime scan count of the instrument
     */
    public ColorInstrumentColorScan(final SerializationType serializedType,
                                    final String serial,
                                    final String model,
                                    final String batch,
                                    final float volts,
                                    final float[] rawColor,
                                    final float[] wtNormalized,
                                    final float[] wtSpectrum,
                                    final SpectralCurve curve,
                                    final long lifetimeCount
    ) {
        super();
        this.serial = serial;

        this.batch = batch;
        this.model = model;
        this.mCurve = curve;
        this.lifetimeScanCount = lifetimeCount;
        this.volts = volts;
        // Raw floats are widened to doubles once here; getRawColor returns this array.
        this.senseValues = ByteUtilities.floatArrayToDoubleArray(rawColor);
        this.fieldTileNormalizedSenseValues = wtNormalized;
        // Throws NullPointerException when wtSpectrum is null, whereas the JSON constructor
        // accepts its absence.
        this.manufacturerWhiteTileNormalizedSenseValues = Objects.requireNonNull(wtSpectrum);
        this.serializedType = serializedType;
    }

    public ColorInstrumentColorScan(JsonObject instrumentColorScanObject) {
        super();

        // Scans read from JSON always carry curve data, because the constructor throws without it,
        // so they are treated as SPECTRO.
        serializedType = SerializationType.SPECTRO;

        this.serial = instrumentColorScanObject.get("serial").getAsString();
        this.model = instrumentColorScanObject.get("model").getAsString();
        this.batch = instrumentColorScanObject.get("batch").getAsString();

        this.isShutterClosed = instrumentColorScanObject.has("is_shutter_closed") && instrumentColorScanObject.get("is_shutter_closed").getAsBoolean();

        // start and step are passed with the curve values to SpectralCurve.
        final int start = instrumentColorScanObject.get("start").getAsInt();
        final int step = instrumentColorScanObject.get("step").getAsInt();

        this.volts = instrumentColorScanObject.has("battery") ? instrumentColorScanObject.get("battery").getAsFloat() : -1f;

        if (instrumentColorScanObject.has("wt_normalized")) {
            fieldTileNormalizedSenseValues = JSONSerializer.toFloatList(instrumentColorScanObject.getAsJsonArray("wt_normalized"));
        }
        else {
            fieldTileNormalizedSenseValues = null;
        }

        senseValues = JSONSerializer.toDoubles(instrumentColorScanObject.getAsJsonArray("raw_color"));

        // A missing curve is rejected because every color accessor derives its result from mCurve.
        if (instrumentColorScanObject.has("curve")) {
            mCurve = new SpectralCurve(JSONSerializer.toDoubles(instrumentColorScanObject.getAsJsonArray("curve")), start, step);
        }
        else {
            throw new IllegalArgumentException("JSON is missing spectral curve data");
        }

        if (instrumentColorScanObject.has("scan_count")) {
            lifetimeScanCount = instrumentColorScanObject.get("scan_count").getAsLong();
        }
        else {
            lifetimeScanCount = -1;
        }

        if (instrumentColorScanObject.has("wt_spectrum")) {
            manufacturerWhiteTileNormalizedSenseValues = JSONSerializer.toFloatList(instrumentColorScanObject.getAsJsonArray("wt_spectrum"));
        }
        else {
            manufacturerWhiteTileNormalizedSenseValues = null;
        }

        if (instrumentColorScanObject.has("batched_labs")) {
            JsonArray additionalBatchedLabsJsonArray = instrumentColorScanObject.getAsJsonArray("batched_labs");

            for (int i = 0; i < additionalBatchedLabsJsonArray.size(); i++) {
                JsonObject batchedLabJsonObject = additionalBatchedLabsJsonArray.get(i).getAsJsonObject();

                // Entries for the scan's own batch are skipped because getBatchedLabColors adds
                // that batch from the curve; e.g. batch "20" with entries "20" and "95" keeps only
                // "95".
                if (!batchedLabJsonObject.get("batch").getAsString().equals(this.batch)) {
                    additionalBatchedLabs.add(new BLC(batchedLabJsonObject.get("batch").getAsString(), new Lab(batchedLabJsonObject)));
                }
            }
        }
    }

    @Override
    public double[] getRawColor() {
        return senseValues;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public LabColor getAdjustedLabColor(final Illuminants illuminant, final Observer observer) {
        // Computed from the curve on each call for the requested illuminant and observer; nothing
        // is cached.
        return mCurve.toLab(illuminant, observer);
    }

    /**
     * Get the serialized data.
     *
     * @return the serialized data
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<>();

        data.put("serial", serial);
        data.put("model", model);
        data.put("batch", batch);

        if (lifetimeScanCount != -1) {
            data.put("scan_count", lifetimeScanCount);
        }

        if (isShutterClosed != null) {
            data.put("is_shutter_closed", isShutterClosed);
        }

        // Strict comparison, so the -1 sentinel and any lower value are left out.
        if (volts > -1) {
            data.put("battery", volts);
        }

        if (gloss != null) {
            data.put("gloss", gloss.toMap());
        }

        if (fieldTileNormalizedSenseValues != null) {
            final JsonArray wtNormalizedJsonArray = new JsonArray();

            // White-tile values are copied into a JsonArray, while raw_color below is stored as
            // the double array itself.
            for (int i = 0; i < fieldTileNormalizedSenseValues.length; i++) {
                wtNormalizedJsonArray.add(fieldTileNormalizedSenseValues[i]);
            }

            data.put("wt_normalized", wtNormalizedJsonArray);
        }

        if (manufacturerWhiteTileNormalizedSenseValues != null) {
            final JsonArray wtSpectrumJsonArray = new JsonArray();

            for (int i = 0; i < manufacturerWhiteTileNormalizedSenseValues.length; i++) {
                wtSpectrumJsonArray.add(manufacturerWhiteTileNormalizedSenseValues[i]);
            }

            data.put("wt_spectrum", wtSpectrumJsonArray);
        }

        data.put("raw_color", senseValues);

        // SPECTROLESS maps carry only the D50 Lab under the 2 and 10 degree observers. SPECTRO
        // maps carry start, step and the raw curve, which the JSON constructor needs to rebuild a
        // scan.
        if (serializedType == SerializationType.SPECTROLESS) {
            data.put("adjusted_lab", mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
            data.put("adjusted_lab_10_degree", getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
        }
        else {
            data.put("start", mCurve.getWavelengthStart());
            data.put("step", mCurve.getStep());
            data.put("curve", mCurve.getRawData());
        }

        final List<Map<String, Object>> items = new ArrayList<>();

        for (BatchedLabColor batchedLabColor : additionalBatchedLabs) {
            final Map<String, Object> item = new HashMap<>();

            item.put("batch", batchedLabColor.getBatch());
            // Each extra color is written in its own illuminant under a "lab" key, next to its
            // batch.
            item.put("lab", batchedLabColor.toLab(batchedLabColor.getIlluminant()).toMap());

            items.add(item);
        }

        // Always present, as an empty list when no extra colors were set.
        data.put("batched_labs", items);

        return data;
    }

    @Override
    public GlossMeasurement getGloss() {
        return gloss;
    }

    void setGloss(GlossMeasurement gloss) {
        this.gloss = gloss;
    }

    void setShutterClosed(Boolean isShutterClosed) {
        this.isShutterClosed = isShutterClosed;
    }

    <T extends BatchedLabColor> void setAdditionalBatchedLabs(final Collection<T> batchedLabs) {
        // Clears first, so a second call replaces the earlier colors rather than merging with
        // them.
        this.additionalBatchedLabs.clear();
        this.additionalBatchedLabs.addAll(batchedLabs);
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Hides the curve for SPECTROLESS scans, even though the color methods keep using it
        // internally.
        if (serializedType == SerializationType.SPECTROLESS) {
            return null;
        }
        else {
            return mCurve;
        }
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        // The mode is derived from the model and batch strings by ColorScanUtility rather than
        // stored.
        return ColorScanUtility.extractMeasurementMode(model, batch);
    }

    @Override
    public int toColor() {
        // Packed color and hex both use D50 with the 2 degree observer, the same as
        // getAdjustedLabColor().
        return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
    }

    @Override
    public String toHex() {
        return getAdjustedLabColor().toHex();
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    public LabColor toLab(Illuminants illuminant, Observer observer) {
        return mCurve.toLab(illuminant, observer);
    }

    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        final List<T> items = new ArrayList<>();

        // The casts are unchecked. The scan's own batch color is computed under the requested
        // illuminant and observer and put first, and the stored extra colors follow unconverted,
        // so T must accept BLC and the stored types.
        items.add((T) new BLC(batch, mCurve.toLab(illuminant, observer)));
        items.addAll((Collection<? extends T>) additionalBatchedLabs);

        return items;
    }

    enum SerializationType {SPECTROLESS, SPECTRO}
}
