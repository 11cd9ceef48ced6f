/*
 * Static helpers around module data kept in the device Realm. getChromaModuleInfo and
 * downloadSpectroInfoAsync fetch a module's data on a pool thread and upsert ChromaModuleInfo
 * rows; getChromaModuleInfo also upserts Alignment rows. Both fall back to rows stored earlier
 * when the download fails. recompute reads such a row back by batch and model and rebuilds a scan
 * from raw values: a ChromaReading.Radius for model 4.0, otherwise a spectral scan from
 * VTensorFlow inference. Errors are normalised to VariableException or NetworkException by
 * asVariableException.
 */
package com.welnemex.bluetooth;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.Matrix;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

import java8.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Device data: downloads and stores a module's data, and recomputes scans from raw values.
 */
public class ColorScanUtility {

    /**
     * Private constructor: the class is only a holder for static methods.
     */
    private ColorScanUtility() {
    }

    public interface OnReCalculationCompleteListener {
        void onReCalculationComplete(ColorScan scan);
    }

    /**
     * Recomputes a scan from raw values with the stored data of a module of that batch and model:
     * raw XYZ for model 4.0, sense values for spectro modules. The result or the error arrives on
     * the thread chosen by ThreadMarshaller.
     */
    @SuppressWarnings("unchecked")
    public static void recompute(String batch, String model, double[] raw, OnReCalculationCompleteListener listener,
                                 OnErrorListener errorListener) {
        // supplyAsync wraps what recomputeScan throws in a CompletionException, so the real error
        // is read from t.getCause().
        CompletableFuture.supplyAsync(() -> recomputeScan(batch, model, raw)).handle((scan, t) -> {
            ThreadMarshaller.dispatch(() -> {
                if (t == null) {
                    listener.onReCalculationComplete(scan);
                } else if (errorListener != null) {
                    // When errorListener is null, a failure is dropped silently.
                    errorListener.onError(asVariableException(t.getCause(), 9009, "recalculation failed"));
                }
            });
            return null;
        });
    }

    private static ColorScan recomputeScan(String batch, String model, double[] raw) {
        final ChromaModuleInfo info;
        // The Realm closes at the end of this block, so copyFromRealm takes a detached copy that
        // stays usable after it.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            final ChromaModuleInfo found = realm.where(ChromaModuleInfo.class)
                    .equalTo("batch", batch).equalTo("model", model).findFirst();
            info = found == null ? null : realm.copyFromRealm(found);
        }
        if (info == null) {
            // A batch and model with no stored row fail here with code 9009, which recompute
            // passes to the errorListener.
            throw new VariableException(9009, "no device data for batch " + batch + " model " + model);
        }
        if ("4.0".equals(model)) {
            // Model 4.0 treats raw as XYZ with the two-degree observer. The clone keeps later
            // changes to the caller's array out of the reading.
            return new ChromaReading.Radius(raw.clone(), Observer.TWO_DEGREE, info, -1);
        }
        // Every other model needs the native output space from the stored spectro info, parsed
        // from this row.
        final VTensorFlow.OutputSpace space = SpectroInfo.requireNativeOutputSpace(SpectroInfo.parseSpectroInfo(info));
        // Inference takes floats, so the raw values are copied to a float array.
        final float[] sense = Matrix.copyF(raw);
        final float[] output = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(),
                space.getModels(), sense, SpectroColorInstrument.getCorrectionFactorFunc(info.copyCorrectionFactor()),
                SpectroColorInstrument.FLAG_LED_CORRECTION);
        final double[] curve = new double[output.length];
        for (int i = 0; i < curve.length; i++) {
            // Negative inference outputs are clamped, for example -0.01 becomes 0.0.
            curve[i] = Math.max(0.0, output[i]);
        }
        // Besides the raw sense values, the scan takes the row's serial, its field calibration
        // sense values and the "white" verification of the output space.
        return new ColorInstrumentColorScan(ColorInstrumentColorScan.SerializationType.SPECTRO, info.getSerialNumber(),
                model, batch, -1, sense, info.copyFieldCalibrationSenseValues(), space.parseVerificationF("white"),
                new SpectralCurve(curve, 400, 10), -1L);
    }

    /**
     * The measurement mode named by a batch token ("m0", "m1", "m2"), else null.
     */
    public static ColorInstrument.MeasurementModes extractMeasurementMode(String model, String batch) {
        // A null batch gives null without looking further.
        if (batch == null) {
            return null;
        }
        // Splits on runs of non-alphanumeric characters and returns the first token that equals a
        // mode name, ignoring case. For example, "A7_m2" gives "A7" and then "m2".
        for (String token : batch.split("[^A-Za-z0-9]+")) {
            for (ColorInstrument.MeasurementModes mode : ColorInstrument.MeasurementModes.values()) {
                if (mode.name().equalsIgnoreCase(token)) {
                    return mode;
                }
            }
        }
        return null;
    }

    /**
     * Downloads the module's device message and alignment and stores them as ChromaModuleInfo and
     * Alignment rows. Fails with CompletionException(VariableException); when the service cannot be
     * reached, rows stored earlier are used.
     */
    static CompletableFuture<ChromaModuleInfo> getChromaModuleInfo(String serial) {
        // Runs on the CompletableFuture pool, which wraps whatever fetchChromaModuleInfo throws in
        // a CompletionException.
        return CompletableFuture.supplyAsync(() -> fetchChromaModuleInfo(serial));
    }

    private static ChromaModuleInfo fetchChromaModuleInfo(String serial) {
        // Built on each call, so a change to the base URL property takes effect on the next fetch.
        final ChromaMinerService service = ChromaMinerService.create();
        final byte[] message;
        final Response<JsonObject> alignment;
        try {
            final Response<ResponseBody> device = service.fetchDevice(serial).execute();
            // A non-success reply or an empty body throws at once. Only an IOException falls back
            // to stored data.
            if (!device.isSuccessful() || device.body() == null) {
                throw new VariableException(9009, "no device data for " + serial + " (HTTP " + device.code() + ")");
            }
            // try-with-resources closes the body once its bytes are read.
            try (ResponseBody body = device.body()) {
                message = body.bytes();
            }
            // The alignment is only requested after the device message arrived.
            alignment = service.fetchAlignment(serial).execute();
        } catch (IOException e) {
            // An IOException from either request uses the stored row when there is one, and only
            // then. Otherwise it fails with NetworkException 9004.
            final ChromaModuleInfo stored = loadStored(serial);
            if (stored != null) {
                Log.w("Variable-SDK", "device data service unreachable, using stored data for " + serial, e);
                return stored;
            }
            throw new NetworkException(9004, "failed to download device data for " + serial, e);
        }
        final ChromaModuleInfo info;
        try {
            // Bytes that don't parse as a ChromaDevice message fail with 9009, before anything is
            // written.
            info = new ChromaModuleInfo(InternalChromaDeviceMessage.ChromaDevice.parseFrom(message));
        } catch (IOException e) {
            throw new VariableException(9009, "invalid device data for " + serial, e);
        }
        final Alignment alignmentRow;
        // The alignment row is keyed by the module's batch. A 404 is accepted only for models
        // other than 4.0, which are stored without alignment. A 404 for a 4.0 module, or any other
        // failure, throws and stores nothing.
        if (alignment.isSuccessful() && alignment.body() != null) {
            final JsonObject body = alignment.body();
            alignmentRow = new Alignment(info.getBatch(), body.getAsJsonObject("alignment"), body.getAsJsonArray("priorities"));
        } else if (alignment.code() == 404 && !"4.0".equals(info.getModel())) {
            alignmentRow = null;
        } else {
            throw new VariableException(9009, "no alignment for " + serial + " (HTTP " + alignment.code() + ")");
        }
        info.realmSet$lastUpdatedAt(System.currentTimeMillis());
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            // Both rows are written in one transaction, so the info is never stored without the
            // alignment fetched with it.
            realm.executeTransaction(r -> {
                r.insertOrUpdate(info);
                if (alignmentRow != null) {
                    r.insertOrUpdate(alignmentRow);
                }
            });
        }
        return info;
    }

    /**
     * Downloads the spectro-info zip into the module's model directory (reporting progress) and
     * stores the module's row: serial, model, native batch, and the calibration block sized to
     * ChromaModuleInfo.DATA_SIZE. A failure is stored as CompletionException(RuntimeException(
     * VariableException)); with info downloaded earlier, a failed download is not an error.
     */
    static CompletableFuture<ChromaModuleInfo> downloadSpectroInfoAsync(Context context, String serial,
                                                                       ProgressListener listener) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A failed download is tolerated only when the info file from an earlier download
                // is already in the model directory; otherwise it is rethrown.
                try {
                    VTensorFlow.download(context, serial, listener);
                } catch (IOException | RuntimeException e) {
                    if (!new File(VTensorFlow.getModelsDir(context, serial), SpectroInfo.INFO_FILE).exists()) {
                        throw e;
                    }
                    Log.w("Variable-SDK", "spectro info download failed, using stored info for " + serial, e);
                }
                final JsonObject spectroInfo = SpectroInfo.readInfo(context, serial);
                final ChromaModuleInfo stored = loadStored(serial);
                // Reusing the stored row keeps the fields not set below. Without one, a new row is
                // filled.
                final ChromaModuleInfo info = stored != null ? stored : new ChromaModuleInfo();
                info.realmSet$serialNumber(serial);
                info.realmSet$model(spectroInfo.get("model").getAsString());
                info.realmSet$batch(SpectroInfo.requireNativeOutputSpace(spectroInfo).getBatch());
                info.realmSet$lastUpdatedAt(System.currentTimeMillis());
                try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
                    realm.executeTransaction(r -> r.insertOrUpdate(info));
                }
                info.ensureDataSize();
                return info;
            } catch (Exception e) {
                // Every failure, a VariableException included, is wrapped in a RuntimeException.
                // supplyAsync wraps that again in a CompletionException, so callers unwrap two
                // levels.
                throw new RuntimeException(asVariableException(e, 9004, "failed to download spectro info for " + serial));
            }
        });
    }

    private static ChromaModuleInfo loadStored(String serial) {
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            final ChromaModuleInfo found = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
            // A detached copy, since the Realm is closed when this returns.
            return found == null ? null : realm.copyFromRealm(found);
        }
    }

    /**
     * The VariableException in e or its cause; anything else is wrapped with the given code.
     */
    private static VariableException asVariableException(Throwable e, int code, String message) {
        // Looks one level deep only. For example, a CompletionException around a VariableException
        // returns the inner exception. Anything else is wrapped, as a NetworkException when the
        // code is 9004.
        if (e instanceof VariableException) {
            return (VariableException) e;
        }
        if (e != null && e.getCause() instanceof VariableException) {
            return (VariableException) e.getCause();
        }
        return code == 9004 ? new NetworkException(code, message, e) : new VariableException(code, message, e);
    }
}
