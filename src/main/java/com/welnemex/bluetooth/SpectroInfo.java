package com.welnemex.bluetooth;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.error.VariableException;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The spectro-info document (info.json in the module's model directory, from the spectro zip):
 * {"model", "version": {"description", "version", "name"}, "white_tile_tolerance", "green_tile_tolerance",
 * "blue_tile_tolerance", "output_spaces": [OutputSpace json], "ann_structure": {model name: AnnModel json}}.
 * Reads inject "serial" (the model directory). Failures throw RuntimeException(VariableException 9009).
 */
public class SpectroInfo {

    static final String INFO_FILE = "info.json";
    /**
     * At most 32 sense values are kept in the adjustment array. Sense floats sit at bytes 8-135,
     * the correction factor at 136-263, and ambient values from 264.
     */
    private static final int SENSE_COUNT = 32;

    private SpectroInfo() {
    }

    static JsonObject parseSpectroInfo(ChromaModuleInfo info) {
        return readInfo(Variable.instance().getConfiguration().getApplicationContext(), info.getSerialNumber());
    }

    static JsonObject readInfo(Context context, String serial) {
        final File file = new File(VTensorFlow.getModelsDir(context, serial), INFO_FILE);
        try (Reader reader = new FileReader(file)) {
            final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // A "serial" already in the file is kept. Otherwise the model directory name is added,
            // which the output-space readers require.
            if (!json.has("serial")) {
                json.addProperty("serial", serial);
            }
            return json;
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException(new VariableException(9009, "missing spectro info for " + serial, e));
        }
    }

    static Collection<VTensorFlow.OutputSpace> requireOutputSpaces(JsonObject info) {
        final List<VTensorFlow.OutputSpace> spaces = new ArrayList<>();
        for (JsonElement space : info.getAsJsonArray("output_spaces")) {
            spaces.add(new VTensorFlow.OutputSpace(info.get("serial").getAsString(), space.getAsJsonObject(),
                    info.getAsJsonObject("ann_structure")));
        }
        return spaces;
    }

    static VTensorFlow.OutputSpace requireNativeOutputSpace(JsonObject info) {
        return new VTensorFlow.OutputSpace(info.get("serial").getAsString(), nativeSpace(info),
                info.getAsJsonObject("ann_structure"));
    }

    static List<VTensorFlow.ModelInfo> requireNativeModels(JsonObject info) {
        final List<VTensorFlow.ModelInfo> models = requireNativeOutputSpace(info).getModels();
        // An empty model list fails here as 9009 rather than later during use.
        if (models.isEmpty()) {
            throw new RuntimeException(new VariableException(9009, "native output space has no models"));
        }
        return models;
    }

    /**
     * The default applies only when the key is absent; a present non-numeric value still throws.
     */
    static double getTolerance(JsonObject info, String key, double dflt) {
        return info.has(key) ? info.get(key).getAsDouble() : dflt;
    }

    /**
     * Stores the raw SPECTRO_SCAN_COUNTS read in the data column. Returns true when the calibration
     * sense values must be read from the device: nothing stored yet, the device was calibrated
     * since, or no correction factor is stored.
     */
    static boolean storeSpectroScanCounts(ChromaModuleInfo info, SpectroScanCountEvent event, byte[] raw) {
        final byte[] stored = info.realmGet$data();
        final byte[] adjustment = info.realmGet$a();
        // Only the last-calibration count is compared, so lifetime scans alone never force a
        // re-read. The stored bytes are decoded with the current event's device.
        final boolean changed = stored == null
                || new SpectroScanCountEvent(event.getDevice(), stored).getLastCalibratedScanCount() != event.getLastCalibratedScanCount();
        // A factor needs bytes 136-263. A shorter array, or an all-zero factor, counts as none.
        final boolean noFactor = adjustment == null || adjustment.length < 264
                || Arrays.equals(Arrays.copyOfRange(adjustment, 136, 264), new byte[128]);
        // The raw bytes are stored on every call. They are cloned so later changes to the caller's
        // array do not reach the row.
        persist(info, () -> info.realmSet$data(raw.clone()));
        return changed || noFactor;
    }

    /**
     * values: the field-calibration sense values in 16-bit device units, then any ambient (gloss)
     * values. Writes the sense values, the correction factor of the native space built from them
     * (scaled back to 0.2 + v/65535) and the ambient values, in the layout ChromaModuleInfo reads.
     */
    static void storeSpectroCalibrationSense(ChromaModuleInfo info, JsonObject spectroInfo, float[] values) {
        // n = min(model input length, values.length, 32). For example, a 24-input model with 28
        // values gives n = 24 and leaves 4 ambient values.
        final int n = Math.min(Math.min(senseCount(spectroInfo, values.length), values.length), SENSE_COUNT);
        final float[] scaled = new float[n];
        for (int i = 0; i < n; i++) {
            // Maps 16-bit units onto 0.2-1.2: 0 gives 0.2 and 65535 gives 1.2.
            scaled[i] = 0.2F + values[i] / 65535.0F;
        }
        final float[] cf = requireNativeOutputSpace(spectroInfo).buildCorrectionFactor(info.getSerialNumber(), scaled, true);
        // Ambient values beyond the fourth are ignored.
        final int ambient = Math.min(values.length - n, 4);
        final byte[] old = info.realmGet$a();
        final byte[] adjustment = new byte[ambient > 0 ? ChromaModuleInfo.DATA_SIZE + 4 : ChromaModuleInfo.DATA_SIZE];
        if (old != null) {
            // The first 8 bytes carry over from the old array; they are zero-filled if it is
            // shorter or absent.
            System.arraycopy(old, 0, adjustment, 0, Math.min(8, old.length));
        }
        final ByteBuffer buffer = ByteBuffer.wrap(adjustment);
        for (int i = 0; i < n; i++) {
            // The sense slots hold the unscaled device values, not the scaled ones.
            buffer.putFloat(8 + 4 * i, values[i]);
        }
        for (int i = 0; i < SENSE_COUNT; i++) {
            // Factor slots the model does not fill get 1.0.
            buffer.putFloat(136 + 4 * i, i < cf.length ? cf[i] : 1.0F);
        }
        for (int i = 0; ambient > 0 && i < 4; i++) {
            // Missing ambient slots are padded with 0.9, but only when at least one ambient value
            // exists.
            buffer.putFloat(264 + 4 * i, i < ambient ? values[n + i] : 0.9F);
        }
        persist(info, () -> info.realmSet$a(adjustment));
    }

    public static Version parseAnnVersion(String serial) {
        final JsonObject version = readInfo(Variable.instance().getConfiguration().getApplicationContext(), serial)
                .getAsJsonObject("version");
        return new Version(version.get("description").getAsString(), version.get("version").getAsString(),
                version.get("name").getAsString());
    }

    private static JsonObject nativeSpace(JsonObject info) {
        for (JsonElement space : info.getAsJsonArray("output_spaces")) {
            final JsonObject json = space.getAsJsonObject();
            // The first space with is_native true wins; a missing flag means not native.
            if (json.has("is_native") && json.get("is_native").getAsBoolean()) {
                return json;
            }
        }
        throw new RuntimeException(new VariableException(9009, "spectro info has no native output space"));
    }

    /**
     * Input length of the native space's first model, i.e. the number of sense values.
     */
    private static int senseCount(JsonObject info, int dflt) {
        // Takes the native space's first ann_order model; element 1 of its input_node_shape is the
        // input length. An unknown model name falls back to dflt.
        final String first = nativeSpace(info).getAsJsonArray("ann_order").get(0).getAsString();
        final JsonObject model = info.getAsJsonObject("ann_structure").getAsJsonObject(first);
        return model == null ? dflt : model.getAsJsonArray("input_node_shape").get(1).getAsInt();
    }

    /**
     * Applies the change inside a device-Realm transaction and writes the row, so it persists for
     * managed and unmanaged objects alike.
     */
    private static void persist(ChromaModuleInfo info, Runnable change) {
        // The Realm instance closes when the block ends. The change runs inside the transaction
        // because Realm allows writes to managed objects only there.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            realm.executeTransaction(r -> {
                change.run();
                r.insertOrUpdate(info);
            });
        }
    }
}
