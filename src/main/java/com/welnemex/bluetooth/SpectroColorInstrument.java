/*
 * Drives a Bluetooth spectrophotometer: it prepares the device, triggers scans, converts the raw
 * readings into colour results and runs tile calibration. `init` downloads the per-serial device
 * record and reads scan counts from the firmware before reporting the instrument ready. A scan
 * starts by writing the SPECTRAL_SCAN characteristic, and the reply comes back as a
 * `SpectralScanEvent`. That reading goes through TensorFlow models described in the Realm device
 * record to give a spectrum, gloss, extra batched Labs and a shutter flag, and is delivered once
 * to the stored listeners. Calibration checks white, green and blue tile scans against
 * verification curves, then writes the white readings back to the device. Shared mutable state is
 * `scanCounts` and the single pair of pending capture listeners, which event handlers on main and
 * background threads both read and write.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.therma.util.ByteUtilities;
import com.welnemex.util.Matrix;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import java8.util.Optional;
import java8.util.function.Consumer;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroColorInstrument extends AbstractColorInstrument {
    /**
     * Compile-time switch for `log`; while true, every `log` call goes to logcat under the SDK
     * tag.
     */
    private static final boolean VERBOSE = true;
    private static void log(String msg) {
        if (VERBOSE) { Log.d("Variable-SDK", msg); }
    }
    /**
     * The three flags are separate bits (4, 8 and 16), so callers combine them with `|`. They are
     * passed through to `VTensorFlow.runInference`, and `computeSpectrum` also tests the
     * BEFORE_CORRECTION bit itself.
     */
    public static int FLAG_LED_CORRECTION = 1 << 2;
    public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION = 1 << 3;
    public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION = 1 << 4;
    /**
     * Stays null until `init` reads counts from the firmware or a `SpectroScanCountEvent` arrives.
     * While it is null, `isCalibrated` returns false and `createColorScan` stamps scans with -1.
     */
    protected ScanCount scanCounts = null;
    /**
     * Only one capture request is pending at a time. A new `requestColorScan` overwrites both
     * listeners, and `dispatch`, scan errors and connection changes set them back to null.
     */
    protected OnErrorListener mOnColorCaptureErrorListener;
    protected OnColorCaptureListener mOnColorCaptureEventListener;

    protected SpectroColorInstrument(BluetoothDevice device, BluetoothLeService service) {
        super(device, service);
    }

    @Override
    void init(String serial, DeviceConnectionListener listener, OnErrorListener errorListener) {
        Context context = Objects.requireNonNull(Objects.requireNonNull(Variable.instance()).getConfiguration().getApplicationContext());
        // Download progress goes to the listener as state 5→5 on the marshalled thread. The rest
        // of the chain runs in `handle` stages, so a failure in one stage reaches the next one as
        // `throwable`.
        ColorScanUtility.downloadSpectroInfoAsync(context, serial, (progress ->
                ThreadMarshaller.dispatch(() -> listener.onStateChange(5, 5, progress))))
                .handle((moduleInfo, throwable) -> {
                    if (throwable != null) {
                        // Unwraps two cause levels of the download failure and rethrows it. The
                        // final stage then reads the `VariableException` two levels below whatever
                        // it receives.
                        throw new RuntimeException(throwable.getCause().getCause());
                    }
                    log("-> fetching info.json from file");
                    JsonObject json = SpectroInfo.parseSpectroInfo(moduleInfo);
                    VTensorFlow.OutputSpace space = SpectroInfo.requireNativeOutputSpace(json);
                    // A native output space with no "white" verification data marks old remote
                    // content. Scan-count probing is skipped and the device is reported ready
                    // without `scanCounts`, so `isCalibrated` stays false.
                    boolean isLegacySpectroInfo = space.parseVerificationF("white") == null;
                    if (isLegacySpectroInfo) {
                        Log.w("Variable-SDK", "legacy spectro. remote content");
                        return moduleInfo;
                    }

                    //probing firmware for SpectroScanCount capabilities
                    log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
                    BlueGeckoController controller = mService.requireBle(getPeripheral());
                    // Firmware without the SPECTRO_SCAN_COUNTS characteristic takes the same early
                    // exit, and `scanCounts` likewise stays null.
                    if (!controller.has(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS)) {
                        Log.w("Variable-SDK", "legacy spectro. firmware");
                        return moduleInfo;
                    }

                    log("---> fetching SPECTRO_SCAN_COUNTS");
                    long start = System.currentTimeMillis();
                    // retry until the device answers or the link is lost
                    byte[] scanCountBytes = controller.get(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS, READ_TIMEOUT_MS);
                    // The read is retried while the device stays connected. Each attempt can wait
                    // up to 5 s, then the loop sleeps 1 s; a lost link fails the initialization.
                    while (scanCountBytes == null && controller.isConnected()) {
                        SystemClock.sleep(1000);
                        scanCountBytes = controller.get(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS, READ_TIMEOUT_MS);
                    }
                    if (scanCountBytes == null) {
                        // Reached only when the loop ended because the link dropped. The 9900
                        // error is wrapped so the final stage can unwrap it to the same depth as
                        // other failures.
                        throw new RuntimeException(new VariableException(9900, "device not connected"));
                    }
                    SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(getPeripheral(), scanCountBytes);
                    log("result: " + (System.currentTimeMillis() - start) + " data: " + Arrays.toString(scanCountBytes));
                    scanCounts = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());

                    // The store call reports whether calibration sense values must be refreshed.
                    // If they must, the device's CALIBRATION_CORRECTION_FACTOR is read with an
                    // 8000 ms timeout and saved into the record alongside the parsed JSON.
                    boolean needToDownload = SpectroInfo.storeSpectroScanCounts(moduleInfo, scanCountEvent, scanCountBytes);
                    log("----> requires CalibrationSenseValuesFetch: " + needToDownload);

                    //fetch field cal sense values
                    if (needToDownload) {
                        log("-----> fetching calibration sense values from device");
                        byte[] calibrationSenseBytes = controller.get(BluetoothLeService.Characteristics.CALIBRATION_CORRECTION_FACTOR, 8000);
                        log("------> storing calibration sense values");
                        SpectroInfo.storeSpectroCalibrationSense(moduleInfo, json, new CalibrationSenseValueEvent(getPeripheral(), calibrationSenseBytes).getSenseValues());

                    }
                    log("-------> COMPLETE");
                    return moduleInfo;
                }).handle(((modelCalibrationInfo, throwable) -> {
            // Both outcomes are marshalled, so listeners never run on the future's worker thread.
            // On success the listener gets state 5→6 followed by `onDeviceReady`.
            ThreadMarshaller.dispatch(() -> {
                if (throwable != null) {
                    Log.e("Variable-SDK", "error in initialization of device", throwable);
                    // This cast assumes every failure in the chain carries a `VariableException`
                    // exactly two cause levels down.
                    errorListener.onError((VariableException) throwable.getCause().getCause());
                    return;
                }
                log("--------> FINISHED CONNECTION SUCCESS");
                listener.onStateChange(5, 6, null);
                listener.onDeviceReady(SpectroColorInstrument.this);
            });
            return null;
        }));

    }

    @Override
    public void requestCalibration(OnColorCaptureListener listener, OnErrorListener errorListener) {
        // Calibration uses the ordinary scan path. The caller collects the resulting tile scans
        // and passes them to `validateAndCalibrate`.
        requestColorScan(listener, errorListener);
    }

    @Override
    public boolean isCalibrated() {
        if (scanCounts == null) return false;
        // Counts scans since the last calibration. For example, lifetime 5200 and last calibration
        // 4300 give 900, which is within the limit. At 1001 the instrument counts as uncalibrated,
        // and `onEvent(SpectralScanEvent)` moves this closer with each local increment.
        long sinceCalibration = scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount();
        return sinceCalibration <= 1000;
    }

    @Override
    public ScanCount getScanCounts() {
        return this.scanCounts;
    }

    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes mode, OnColorCaptureListener listener, OnErrorListener errorListener) {
        // measurement modes are not supported by this instrument
        if (errorListener != null) {
            ThreadMarshaller.dispatch(() -> errorListener.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }

    @Override
    public void requestColorScan(final OnColorCaptureListener listener, final OnErrorListener errorListener) {
        // Stores the listeners before anything is sent, so the asynchronous `SpectralScanEvent`
        // reply can find them.
        mOnColorCaptureEventListener = listener;
        mOnColorCaptureErrorListener = errorListener;
        // The battery is queried first, and the scan command (a single space written to
        // SPECTRAL_SCAN) is sent only from that callback. The scan result arrives later as a
        // `SpectralScanEvent`.
        requestBattery((instrument, batteryLevel, voltage) -> {
            mService.writeCharacteristic(getPeripheral(), BluetoothLeService.Characteristics.SPECTRAL_SCAN, " ");
        });
    }

    @Override
    protected <T extends ColorScan> void validateAndCalibrate(Collection<T> colorScans) throws VariableException {
        try {
            try (Realm db = Realm.getInstance(RealmManager.getDeviceConfiguration())) {

                // The device record saved during `init` is required. Without it calibration fails
                // with 9009 before any tile is examined.
                ChromaModuleInfo cm = db.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
                if (cm == null) {
                    throw new VariableException(9009, "missing device data in db");
                }
                JsonObject info = SpectroInfo.parseSpectroInfo(cm);
                VTensorFlow.OutputSpace space = SpectroInfo.requireNativeOutputSpace(info);

                Illuminants rp2010Illuminant = Illuminants.D65;
                Observer rp2010Observer = Observer.TEN_DEGREE;
                Iterator<T> it = colorScans.iterator();
                // The first scan must be the white tile. An empty collection makes `next()` throw
                // before any check runs.
                ColorScan whiteTile = it.next();
                float [] whiteRawValues = Matrix.copyF(whiteTile.getRawColor());

                // BEFORE_CORRECTION with no correction makes `computeSpectrum` skip the stored
                // correction factor. This compares the white tile's uncorrected Lab (D65, 10°)
                // with the factory verification curve, within a default DeltaE2000 tolerance of
                // 6.0.
                LabColor whiteAdjusted =  createColorScan(whiteRawValues, null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION).getAdjustedLabColor(rp2010Illuminant, rp2010Observer);
                LabColor whiteQC = space.parseVerificationCurve("white").toLab(rp2010Illuminant, rp2010Observer);

                double whiteTolerance = SpectroInfo.getTolerance(info, "white_tile_tolerance", 6.0);
                if (whiteQC.compare(ColorDelta.Types.DeltaE2000, whiteAdjusted) > whiteTolerance) {
                    throw new VariableException(9009, "failed white tile tolerance");
                }

                // A new correction factor is derived from the white raw values. The optional green
                // and blue checks apply it together with LED correction, with tighter default
                // tolerances of 1.0.
                float[] cf = space.buildCorrectionFactor(getSerial(), whiteRawValues, true);
                if (it.hasNext()) {
                    ColorScan greenTile = it.next();
                    float[] greenNoCFExactNative = Matrix.copyF(greenTile.getRawColor());
                    LabColor greenTileAdjusted = createColorScan(greenNoCFExactNative, getCorrectionFactorFunc(cf), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION).getAdjustedLabColor(rp2010Illuminant, rp2010Observer);
                    LabColor greenTileQC = space.parseVerificationCurve("green").toLab(rp2010Illuminant, rp2010Observer);
                    double greenTolerance = SpectroInfo.getTolerance(info, "green_tile_tolerance", 1.0);

                    if (greenTileQC.compare(ColorDelta.Types.DeltaE2000, greenTileAdjusted) > greenTolerance) {
                        throw VariableException.GREEN_VERIFICATION_ERROR;
                    }

                }
                if (it.hasNext()) {
                    ColorScan blueTile = it.next();
                    float[] blueNoCFExactNative = Matrix.copyF(blueTile.getRawColor());
                    LabColor blueTileAdjusted = createColorScan(blueNoCFExactNative, getCorrectionFactorFunc(cf), FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION | FLAG_LED_CORRECTION).getAdjustedLabColor(rp2010Illuminant, rp2010Observer);
                    LabColor blueTileQC = space.parseVerificationCurve("blue").toLab(rp2010Illuminant, rp2010Observer);
                    double blueTolerance = SpectroInfo.getTolerance(info, "blue_tile_tolerance", 1.0);
                    if (blueTileQC.compare(ColorDelta.Types.DeltaE2000, blueTileAdjusted) > blueTolerance) {
                        throw VariableException.BLUE_VERIFICATION_ERROR;
                    }
                }
                BlueGeckoController controller = mService.requireBle(getPeripheral());

                // Runs only after every tile check passed. The white tile's readings are written
                // to the device, and the device's new scan counts are read back.
                float[] senseValues = writeCalibrationSenseValues(whiteTile);
                byte[] scanCountBytes = controller.get(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS);

                SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(getPeripheral(), scanCountBytes);
                // Throws if `scanCounts` was never set, for example on the legacy paths in `init`.
                // In that case the sense values have already been written, but nothing is stored
                // in the database.
                Objects.requireNonNull(scanCounts).setScanCounts(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());

                // The record is updated with the new counts and the white-tile sense values
                // returned by `writeCalibrationSenseValues`, so later scans use the new
                // calibration.
                SpectroInfo.storeSpectroScanCounts(cm, scanCountEvent, scanCountBytes);
                SpectroInfo.storeSpectroCalibrationSense(cm, info, senseValues);

            }

        } catch (Exception vex) {
            throw vex;
        }

    }

    protected float[] appendSenseValuesToBluetoothBytes(ByteArrayOutputStream sink, double[] senseValues) throws IOException {
        float [] rawSenseValues = new float[senseValues.length];
        for (int i = 0; i < senseValues.length; i++) {
            // Each value is offset by 0.20, scaled to 16 bits and rounded, then written as 2
            // big-endian bytes. For example, 0.70 → 0.50 × 65535 = 32767.5 → 32768 → bytes 0x80
            // 0x00.
            double shiftedSenseValue = (senseValues[i]) - 0.20;
            rawSenseValues[i] = (float) Math.round(shiftedSenseValue * 0xFFFF);
            sink.write(ByteUtilities.charToByteArrayBE((char) rawSenseValues[i]));
        }
        // Returns the integer counts as floats, matching the bytes written, rather than the
        // original fractions.
        return rawSenseValues;
    }

    protected float[] appendGlossToBluetoothBytes(ByteArrayOutputStream sink, float[] gloss) throws IOException {
        for (float specularValue : gloss) {
            // Each gloss value is rounded to a 16-bit integer and written as 2 big-endian bytes
            // after the sense values. The input array is returned unchanged.
            sink.write(ByteUtilities.shortToByteArrayBE((short) Math.round(specularValue)));
        }
        return gloss;
    }

    protected float[] writeCalibrationSenseValues(ColorScan colorScan) {
        double [] senseValues = colorScan.getRawColor();
        float [] rawSenseValues = null;
        // The initial capacity of 2 bytes per sense value fits the sense payload exactly; the
        // stream grows if gloss bytes follow.
        try (ByteArrayOutputStream sink = new ByteArrayOutputStream(senseValues.length * 2)) {
            rawSenseValues = appendSenseValuesToBluetoothBytes(sink, senseValues);
            if (colorScan.getGloss() != null) {
                float[] gloss = appendGlossToBluetoothBytes(sink, colorScan.getGloss().toRaw());
                // The returned array mirrors the payload layout: encoded sense counts first, then
                // raw gloss values.
                float[] combined = new float[rawSenseValues.length + gloss.length];
                System.arraycopy(rawSenseValues, 0, combined, 0, rawSenseValues.length);
                System.arraycopy(gloss, 0, combined, rawSenseValues.length, gloss.length);
                rawSenseValues = combined;

            }
            byte [] contents = sink.toByteArray();
            Log.d("Variable-SDK", " peripheral (" + getSerial() + ") content-length: " + contents.length + " contents: " + Arrays.toString(contents));
            // The whole payload goes to CALIBRATION_CORRECTION_FACTOR in one write. That is the
            // same characteristic `init` reads the calibration sense values from.
            mService.writeCharacteristic(getPeripheral(), BluetoothLeService.Characteristics.CALIBRATION_CORRECTION_FACTOR, contents);

        } catch (IOException e) {
            // On an IOException nothing is written to the device. The method then returns whatever
            // `rawSenseValues` held at that point, which may still be null.
            e.printStackTrace();
        }

        return rawSenseValues;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BluetoothErrorCodeEvent event) {
        // Only scan errors end the pending capture. The error listener gets 9016, and both
        // listeners are cleared so a late result for that scan is dropped.
        if (event.isScanError()) {
            if (mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(new VariableException(9016, "failed to scan"));
            }
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;

        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final SpectroScanCountEvent scanCountEvent) {
        // Replaces the counts wholesale whenever the device pushes them. This handler runs on a
        // background thread, unlike the main-thread handlers.
        scanCounts = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // Base handling runs first. Any connection state change then fails a pending capture with
        // 9900, whatever the new state is.
        super.onEvent(event);
        if (mOnColorCaptureErrorListener != null) {
            mOnColorCaptureErrorListener.onError(new VariableException(9900, "device not connected"));
        }
        mOnColorCaptureErrorListener = null;
        mOnColorCaptureEventListener = null;
    }


    /**
     * Each request gets one result. After delivery both listeners are cleared, and later events
     * for the same request find null listeners and are dropped.
     */
    protected void dispatch(final ColorScan colorScan, final VariableException error) {
        ThreadMarshaller.dispatch(() -> {
            if (colorScan != null && mOnColorCaptureEventListener != null) {
                // A scan carrying a spectral curve goes to `onSpectrumCapture`, otherwise to
                // `onColorCapture`. Scans from `createColorScan` always carry a curve.
                if (colorScan.getSpectralCurve() != null) {
                    mOnColorCaptureEventListener.onSpectrumCapture(SpectroColorInstrument.this, colorScan);
                } else {
                    mOnColorCaptureEventListener.onColorCapture(SpectroColorInstrument.this, colorScan);
                }
            } else if (error != null && mOnColorCaptureErrorListener != null) {
                mOnColorCaptureErrorListener.onError(error);
            }

            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;

        });
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final SpectralScanEvent senseValuesEvent) {

        if (scanCounts != null) {
            // Bumps the local lifetime count immediately, so `isCalibrated` reflects this scan
            // before the device next reports its counts.
            scanCounts.incrementLifetimeScanCount();
        }

        try {


            // No explicit correction is passed and BEFORE_CORRECTION is not set, so
            // `computeSpectrum` applies the stored correction factor from the device record.
            ColorInstrumentColorScan colorScan = createColorScan(senseValuesEvent.getSenseValues(), null, FLAG_LED_CORRECTION);
            colorScan.setGloss(createGlossMeasurement(senseValuesEvent.getSenseValues(), senseValuesEvent.getAmbientSenseValues()));
            colorScan.setAdditionalBatchedLabs(createMatchableBatchedLabs(senseValuesEvent.getSenseValues()));
            // The shutter flag compares this reading with the stored field-calibration reading.
            // See `calculateIsScanningWP`.
            colorScan.setShutterClosed(calculateIsScanningWP(senseValuesEvent, colorScan.getGloss()));

            dispatch(colorScan, null);


        } catch (VariableException vex) {
            // Only a `VariableException` becomes an error callback. Unchecked exceptions such as a
            // missing device record escape the handler without calling either listener.
            dispatch(null, vex);
        }
    }

    protected List<BatchedLabColor> createMatchableBatchedLabs(float[] senseValues) {
        List<BatchedLabColor> blcs;
        try (Realm db = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            // Throws if no record exists for this serial.
            ChromaModuleInfo cm = Objects.requireNonNull(db.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());

            JsonObject json = SpectroInfo.parseSpectroInfo(cm);
            blcs = new ArrayList<>();
            // Only matchable output spaces are used, in ascending `getPriority()` order, so the
            // lowest priority value adds its entries first.
            StreamSupport.stream(SpectroInfo.requireOutputSpaces(json)).filter(VTensorFlow.OutputSpace::isMatchableOutput)
                    .sorted((o1, o2) -> o1.getPriority() - o2.getPriority())
                    .forEach(matchableSpace -> {
                        float [] calSense = cm.copyFieldCalibrationSenseValues();
                        // Each space builds its own correction factor from the field-calibration
                        // sense values. The factor is applied before inference with LED
                        // correction.
                        float [] cf = matchableSpace.buildCorrectionFactor(cm.getSerialNumber(), calSense, true);
                        Log.d("Variable-SDK", String.format("CF in use for space %s  - %s", matchableSpace, Arrays.toString(cf)));
                        float [] rawOutputXYZ = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(), matchableSpace.getModels(), senseValues, getCorrectionFactorFunc(cf), FLAG_LED_CORRECTION);

                        if (matchableSpace.isLabOutput()) {

                            Pair<Illuminants, Observer> tuple = matchableSpace.getLabSpace();
                            String name = matchableSpace.getBatch();
                            // A Lab space adds one entry, using the first three model outputs as
                            // the Lab components under that space's illuminant and observer.
                            blcs.add(new BLC(name, new Lab(rawOutputXYZ[0], rawOutputXYZ[1], rawOutputXYZ[2], tuple.first, tuple.second)));

                        } else if (matchableSpace.isSpectralOutput()) {

                            Pair<Integer, Integer> desc = matchableSpace.getSpectralDescriptors();
                            double [] d = Matrix.copy(rawOutputXYZ);
                            SpectralCurve sc = new SpectralCurve(d, desc.first, desc.second);
                            // A spectral space adds one entry per illuminant–observer pair, all
                            // under the same batch name. Spaces that are neither Lab nor spectral
                            // add nothing.
                            for (Illuminants i : Illuminants.values()) {
                                for (Observer o : Observer.values()) {

                                    blcs.add(new BLC(matchableSpace.getBatch(), sc.toLab(i, o)));

                                }
                            }

                        }


                    });


        }

        return blcs;
    }

    protected ColorInstrumentColorScan createColorScan(float [] senseValues, Consumer<float []> preTensorFlowCorrection, long flags) throws VariableException {
        try {

            ColorInstrumentColorScan colorScan = null;
            try (Realm db = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
                ChromaModuleInfo cm = Objects.requireNonNull(db.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());

                JsonObject json = SpectroInfo.parseSpectroInfo(cm);
                VTensorFlow.OutputSpace space = SpectroInfo.requireNativeOutputSpace(json);
                // Uses the models of the native output space. Correction-factor selection is left
                // to `computeSpectrum`.
                double [] curve = computeSpectrum(space.getModels(), senseValues, preTensorFlowCorrection, flags);
                colorScan = new ColorInstrumentColorScan(
                        ColorInstrumentColorScan.SerializationType.SPECTRO,
                        cm.realmGet$serialNumber(),
                        cm.realmGet$model(),
                        cm.realmGet$batch(),
                        lastBatteryVoltage,
                        senseValues,
                        cm.copyFieldCalibrationSenseValues(),
                        space.parseVerificationF("white"),
                        new SpectralCurve(curve, 400, 10),
                        scanCounts != null ? scanCounts.getLifetimeScanCount() : -1L
                );
            }

            return colorScan;

        } catch (Exception vex) {
            throw vex;
        }

    }

    protected double [] computeSpectrum(List<VTensorFlow.ModelInfo> models, float [] senseValues, Consumer<float []> preTensorFlowCorrection, long flags) throws VariableException {
        try {
            double [] curve = null;
            try (Realm db = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
                ChromaModuleInfo cm = Objects.requireNonNull(db.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
                SpectroInfo.parseSpectroInfo(cm);

                // Correction choice: a caller-supplied function wins. With none, the stored
                // correction factor is used unless BEFORE_CORRECTION is set, in which case
                // inference runs with no correction at all.
                if (preTensorFlowCorrection == null && (flags & FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) != FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) {
                    float [] cf = cm.copyCorrectionFactor();
                    Log.d("Variable-SDK", "CF in use: " + Arrays.toString(cf));
                    preTensorFlowCorrection = getCorrectionFactorFunc(cf);
                }
                float [] rawSpectrumAsFloats = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(),
                        models,
                        senseValues,
                        preTensorFlowCorrection,
                        flags);

                //post-processing: clamp negative values to zero
                curve = new double[rawSpectrumAsFloats.length];
                for (int i = 0; i < curve.length; i++) {
                    // For example, raw output [-0.02, 0.5] becomes [0.0, 0.5].
                    curve[i] = Math.max(0.0f, rawSpectrumAsFloats[i]);
                }
            }
            return curve;
        } catch (Exception vex) {
            throw vex;
        }
    }

    protected GlossMeasurement createGlossMeasurement(float[] senseValues, float[] ambientReflectance) {

        try (Realm db = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            ChromaModuleInfo deviceData = Objects.requireNonNull(db.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            JsonObject json = SpectroInfo.parseSpectroInfo(deviceData);

            //extract gloss output space
            Optional<VTensorFlow.OutputSpace> maybeGlossSpace = StreamSupport.stream(SpectroInfo.requireOutputSpaces(json)).filter(VTensorFlow.OutputSpace::isGlossOutput).findFirst();
            // Returns null, meaning no gloss, when the record has no gloss output space or the
            // event carried no ambient readings.
            if (maybeGlossSpace.isEmpty() || ambientReflectance == null) {
                return null;
            }

            //compute gloss
            VTensorFlow.OutputSpace glossSpace = maybeGlossSpace.get();
            float[] calibrationSenseValues = deviceData.copyScaledFieldCalibrationSenseValues();
            // Unlike the colour spaces, gloss builds its factor from the scaled field-calibration
            // values with `false` as the last argument. The factor is multiplied element-wise into
            // a new array, so the event's sense values stay untouched.
            float[] cf = glossSpace.buildCorrectionFactor(deviceData.getSerialNumber(), calibrationSenseValues, false);
            float [] iLGloss = new float[senseValues.length];
            for (int i = 0; i < iLGloss.length; i++) {
                iLGloss[i] = senseValues[i] * cf[i];
            }
            // Inference runs with no correction and no flags. Only the first output is used, as
            // `y`.
            float [] rawGlossOutput = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(), glossSpace.getModels(), iLGloss, null , 0);
            double [] coefficients = glossSpace.getGlossCoefficients();
            double y = rawGlossOutput[0];
            float[] ambientCalibrationSenseValues = deviceData.copyAmbientFieldCalibrationSenseValues();
            float[] whiteQualityCheckAmbientCalibrationSenseValues = glossSpace.parseVerificationF("white");
            Objects.requireNonNull(whiteQualityCheckAmbientCalibrationSenseValues, "missing white tile for gloss device data");
            for (int i = 0; i < ambientReflectance.length; i++) {
                // Scales the caller's ambient array in place. Ambient index i reads the white
                // entry at i + senseValues.length − 1; for example, with 10 sense values, ambient
                // 0 uses white entry 9. The scaled array is the one stored in the result.
                ambientReflectance[i] *= whiteQualityCheckAmbientCalibrationSenseValues[i + (senseValues.length - 1)] / ambientCalibrationSenseValues[i];
            }
            double avgRAmbient = Matrix.averageF(ambientReflectance);
            double glossPercent = 0.0;
            for (int i = 0; i < coefficients.length; i++) {
                // This evaluates a polynomial in (y - avgRAmbient) with the highest power first.
                // With three coefficients the result is coefficients[0]*x^2 + coefficients[1]*x +
                // coefficients[2].
                glossPercent += coefficients[i] * Math.pow(y - avgRAmbient, coefficients.length - (i + 1));
            }

            return new GlossMeasurement(ambientReflectance, coefficients, glossPercent);
        }

    }

    protected boolean calculateIsScanningWP(SpectralScanEvent event, GlossMeasurement gloss) throws VariableException {
        boolean isWPScanning = false;
        try (Realm db = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            ChromaModuleInfo deviceData = Objects.requireNonNull(db.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            float[] fieldCalSenseVals = Objects.requireNonNull(deviceData.copyFieldCalibrationSenseValues(), "missing calibration sense values");
            // Both the stored field-calibration reading and the current reading go through
            // inference with no correction factor, so only the raw readings differ.
            ColorScan calibrationColorScan = createColorScan(fieldCalSenseVals, null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);
            ColorScan colorScan = createColorScan(event.getSenseValues(), null, FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION);


            // calculate lab
            Illuminants rp2010Illuminant = Illuminants.D65;
            Observer rp2010Observer = Observer.TEN_DEGREE;
            double deltaE = calibrationColorScan.getAdjustedLabColor(rp2010Illuminant, rp2010Observer).compare(ColorDelta.Types.DeltaE2000, colorScan.getAdjustedLabColor(rp2010Illuminant, rp2010Observer));
            // The reading counts as scanning the reference (the `isWPScanning` flag) when its
            // D65/10° Lab is within DeltaE2000 0.5 of the field-calibration reading.
            isWPScanning = deltaE < 0.5;

            Log.d("Variable-SDK", "field_cal_sense_vals: " + Arrays.toString(fieldCalSenseVals));
            Log.d("Variable-SDK", "dE is " + deltaE);

        } catch (Exception e) {
            // Any failure is logged and the method returns false. `calculateIsScanningWP`
            // therefore never stops a scan from being delivered.
            Log.e("Variable-SDK", "error", e);
        }
        return isWPScanning;
    }

    public static Consumer<float[]> getCorrectionFactorFunc(final float[] correctionFactor) {
        // Returns a function that scales the given array in place, element by element. For
        // example, factor [2, 0.5] turns [10, 10] into [20, 5]. A null factor leaves the values
        // untouched, and a factor shorter than the values throws.
        return values -> {
            if (correctionFactor == null) {
                return;
            }
            for (int i = 0; i < values.length; i++) {
                values[i] *= correctionFactor[i];
            }
        };
    }

    @Override
    protected int getCalibrationScanCount() {
        // Three scans, matching the white, green and blue tiles that `validateAndCalibrate` reads
        // in that order.
        return 3;
    }
}
