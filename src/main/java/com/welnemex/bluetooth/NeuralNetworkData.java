/*
 * Deserializes a layered feed-forward network from JSON and runs a Lab value through it. The
 * Adapter builds per-layer weight matrices, bias vectors and activation names. adjust then feeds
 * L, a, b through each layer in order, adding an observer flag when the first layer takes four
 * inputs. It returns the first three outputs as a Lab with the input's illuminant and the
 * requested observer.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.lang.reflect.Type;

/**
 * A small feed-forward network mapping L, a, b to L, a, b. JSON form:
 * {"layers": [{"weights": [[..per input..] per output], "biases": [..], "activation": "linear|tanh|relu|sigmoid"}]}.
 * A first layer with four inputs also receives the target observer (0 for 2 degrees, 1 for 10 degrees).
 * A JSON array is not a network: the adapter yields null, so callers fall back to a lookup table.
 */
@JsonAdapter(NeuralNetworkData.Adapter.class)
public class NeuralNetworkData implements ColorAdjuster {

    /**
     * Indexed [layer][output][input]: each layer's input width must equal the previous layer's
     * output count, and the last layer needs at least three outputs.
     */
    private final double[][][] weights;
    private final double[][] biases;
    private final String[] activations;

    NeuralNetworkData(double[][][] weights, double[][] biases, String[] activations) {
        this.weights = weights;
        this.biases = biases;
        this.activations = activations;
    }

    @Override
    public Lab adjust(Lab lab, Observer observer) {
        // The first layer's input width decides the input: with 4 inputs the flag is 1 for
        // TEN_DEGREE and 0 for any other observer.
        double[] x = weights[0][0].length == 4
                ? new double[]{lab.getL(), lab.getA(), lab.getB(), observer == Observer.TEN_DEGREE ? 1 : 0}
                : new double[]{lab.getL(), lab.getA(), lab.getB()};
        for (int layer = 0; layer < weights.length; layer++) {
            final double[] y = new double[weights[layer].length];
            for (int o = 0; o < y.length; o++) {
                // Each output starts from its bias and adds every weighted input.
                double sum = biases[layer][o];
                for (int i = 0; i < x.length; i++) {
                    sum += weights[layer][o][i] * x[i];
                }
                y[o] = activate(activations[layer], sum);
            }
            // This layer's outputs become the next layer's inputs.
            x = y;
        }
        return new Lab(x[0], x[1], x[2], lab.getIlluminant(), observer);
    }

    private static double activate(String activation, double v) {
        // Any name not listed, "linear" included, passes the sum through unchanged.
        switch (activation) {
            case "tanh":
                return Math.tanh(v);
            case "relu":
                return Math.max(0, v);
            case "sigmoid":
                return 1 / (1 + Math.exp(-v));
            default:
                return v;
        }
    }

    static final class Adapter implements JsonDeserializer<NeuralNetworkData> {

        @Override
        public NeuralNetworkData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A non-object such as an array yields null rather than a network.
            if (!json.isJsonObject()) {
                return null;
            }
            final JsonArray layers = json.getAsJsonObject().getAsJsonArray("layers");
            final double[][][] weights = new double[layers.size()][][];
            final double[][] biases = new double[layers.size()][];
            final String[] activations = new String[layers.size()];
            for (int l = 0; l < layers.size(); l++) {
                final JsonObject layer = layers.get(l).getAsJsonObject();
                weights[l] = context.deserialize(layer.get("weights"), double[][].class);
                biases[l] = context.deserialize(layer.get("biases"), double[].class);
                // A layer without "activation" is stored as "linear", which activate treats as
                // identity.
                activations[l] = layer.has("activation") ? layer.get("activation").getAsString() : "linear";
            }
            return new NeuralNetworkData(weights, biases, activations);
        }
    }
}
