// Stands in for TensorFlow's Android inference interface
// (org.tensorflow.contrib.android.TensorFlowInferenceInterface), whose native library runs on
// phones only. No model is run: the constructors read the model bytes (a missing, unreadable or
// empty model fails as a real load would), run(outputs) makes each named output a copy of the
// most recently fed input, and fetch copies that output into the caller's array, zero-padded or
// cut to the array's length.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {

    private final Map<String, float[]> outputs = new HashMap<>();
    private float[] fed;
    private boolean closed;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try (InputStream is = assetManager.open(model.replaceFirst("^file:///android_asset/", ""))) {
            readGraph(is);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public TensorFlowInferenceInterface(InputStream is) {
        try {
            readGraph(is);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
    }

    private static void readGraph(InputStream is) throws IOException {
        if (is.transferTo(OutputStream.nullOutputStream()) == 0) {
            throw new IOException("empty model graph");
        }
    }

    /**
     * Unlike TensorFlow, which binds each input by name and shape, this stub ignores inputName and
     * dims; a later feed replaces an earlier one.
     */
    public void feed(String inputName, float[] src, long... dims) {
        check();
        fed = src.clone();
    }

    public void run(String[] outputNames) {
        check();
        if (fed == null) {
            throw new IllegalStateException("run() called before any input was fed");
        }
        for (String name : outputNames) {
            outputs.put(name, fed.clone());
        }
        fed = null;
    }

    public void fetch(String outputName, float[] dst) {
        check();
        float[] out = outputs.get(outputName);
        if (out == null) {
            throw new IllegalStateException("Output '" + outputName + "' was not requested by run()");
        }
        Arrays.fill(dst, 0f);
        System.arraycopy(out, 0, dst, 0, Math.min(out.length, dst.length));
    }

    public void close() {
        closed = true;
        outputs.clear();
        fed = null;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("The inference interface is closed");
        }
    }
}
