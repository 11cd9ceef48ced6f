/*
 * Runs chains of TensorFlow graph models that turn spectro instrument readings into predictions,
 * using model files that download fetches as a zip into the app cache. OutputSpace reads a JSON
 * description (model order, per-model node names and shapes, verification data, output format) and
 * builds one ModelInfo per name in "ann_order". The static runInference feeds the input through
 * those ModelInfo objects in order, and each model's output becomes the next model's input. A
 * model whose file is missing from getModelsDir for its serial passes its input through unchanged.
 * SpectroColorInstrument flags decide whether the chain stops at the model marked for LED
 * correction, either before or after the correction consumer runs.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.ChromaMinerService;
import com.welnemex.bluetooth.SpectroColorInstrument;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.json.JSONSerializer;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class VTensorFlow extends TensorFlowInferenceInterface implements AutoCloseable {

    /**
     * Creates the per-path cache directory if it is absent, then hands the ZipFileNode entries of
     * that directory and the service call for path to a ZipFileDownloadTask. Any IOException is
     * printed and rethrown to the caller.
     */
    public static void download(final Context context, String path, ProgressListener listener) throws IOException {
        try {
            File dest = getModelsDir(context, path);
            // mkdirs is only tried when the directory does not exist, so an existing directory
            // never raises the failure.
            if(!dest.exists())
                if (!dest.mkdirs()) {
                    throw new IOException("failed to create ColorScan directory");
                }

            List<ZipFileNode> fileNodes = ZipFileNode.all(dest);
            ZipFileDownloadTask downloadTask = new ZipFileDownloadTask(
                    context,
                    ChromaMinerService.getDownloadSpectroZipCall(path),
                    fileNodes,
                    listener
            );
            downloadTask.download();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A break happens only after a model marked applyCorrectionFactorAfterPredict runs while
     * either exit flag is set. For example, with models [A, B, C], B marked and the BEFORE flag
     * set, A runs, then B returns before correction, the loop breaks, C never runs and B's output
     * is returned. On an IOException the last successful output is returned. If the first model
     * fails or the list is empty, requireNonNull throws a NullPointerException.
     */
    public static float[] runInference(Context context, List<ModelInfo> models, float[] input, Consumer<float[]> correctionConsumer, long flags){
        float[] predictions = null;
        for (ModelInfo modelInfo:models) {
            try {
                predictions = modelInfo.runInference(context, correctionConsumer,input, flags);

                if(((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION & flags)
                        == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION ||
                        ((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION & flags)
                                == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION) )  &&
                        modelInfo.applyCorrectionFactorAfterPredict)
                    break;

                // Without this reassignment every model would read the original input instead of
                // the previous model's output.
                input = predictions;
            } catch (IOException e) {
                e.printStackTrace();
                return Objects.requireNonNull(predictions);
            }
        }
        return Objects.requireNonNull(predictions);
    }

    /**
     * For a path of "X" this yields <cacheDir>/spectro/X. download and getModelFile both use this
     * method, so downloaded files land exactly where inference looks for them.
     */
    public static File getModelsDir(Context context, String path) {
        return new File( new File(context.getCacheDir(), "spectro"), path );
    }

    /**
     * A missing directory is only logged; the File is still returned, and callers check whether it
     * exists.
     */
    private static File getModelFile(Context context, String path, String filename){
        File modelsDir = VTensorFlow.getModelsDir(context, path);
        if(!modelsDir.exists()){
            Log.wtf("Variable-SDK", "model file missing");
        }
        return new File(modelsDir, filename);
    }

    /**
     * Pads with zeros or truncates. Three values resized to 5 give [a, b, c, 0, 0], and five
     * values resized to 3 keep the first three. A matching length returns the same array instance,
     * not a copy.
     */
    private static float[] resize(float[] input, int output_shape){
        if(input.length == output_shape) return input;
        float[] resized = new float[output_shape];

        if(input.length <= output_shape)
            System.arraycopy(input, 0, resized, 0, input.length);
        else
            System.arraycopy(input, 0, resized, 0, output_shape);

        return resized;
    }

    public VTensorFlow(AssetManager assetManager, String modelFilename){
        super(assetManager, modelFilename);
    }

    /**
     * Loads a graph from a stream; ModelInfo.runInference creates and closes one of these per
     * call.
     */
    private VTensorFlow(InputStream inputStream){
        super(inputStream);
    }

    public static final class ModelInfo{
        /**
         * Passed unchanged to feed, and element 1 is used as the expected input length, so at
         * least two dimensions are required.
         */
        private long[] input_node_shape;
        private String output_node_name;
        private String input_node_name;
        /**
         * Size of the buffer that fetch fills; predictions always have this length.
         */
        private int output_node_shape;
        public final String fileName;
        /**
         * True only for the model named in "led_adjustment_after". Only at this model can flags
         * stop the chain or trigger the correction consumer.
         */
        private boolean applyCorrectionFactorAfterPredict;
        private final String serial;

        /**
         * Each key is read unconditionally, so a missing entry makes get return null and the
         * chained call throws a NullPointerException.
         */
        public ModelInfo(String serial, String fileName, JsonObject modelData, boolean applyCorrectionFactorAfterPredict){
            this.serial = serial;
            this.fileName = fileName;
            this.output_node_name = modelData.get("output_node_name").getAsString();
            this.input_node_name  = modelData.get("input_node_name").getAsString();
            this.output_node_shape = modelData.get("output_node_shape").getAsInt();
            this.applyCorrectionFactorAfterPredict = applyCorrectionFactorAfterPredict;

            JsonArray modelInputs = modelData.getAsJsonArray("input_node_shape");
            int i = 0;
            this.input_node_shape = new long[modelInputs.size()];
            for(JsonElement x : modelInputs){
                this.input_node_shape[i] = x.getAsLong();
                ++i;
            }
        }

        /**
         * Loads the graph afresh from the cache file on every call and closes both the stream and
         * the graph when the try block ends. Returns the input itself when the file is absent.
         */
        public float[] runInference(Context context, Consumer<float[]> correctionConsumer, float[] input, long flags) throws IOException {

            float[] predictions;
            File model = VTensorFlow.getModelFile(context, serial, fileName);

            if(!model.exists()) {
                // Without a model file the input is passed through unchanged
                return input;
            }

            float[] outputs = new float[this.output_node_shape];

            try (FileInputStream fileInputStream = new FileInputStream(model);
                 VTensorFlow inferenceInterface = new VTensorFlow(fileInputStream)) {

                // The input is padded or truncated to input_node_shape[1] so it matches the fed
                // shape.
                if(input.length != this.input_node_shape[1])
                    input = VTensorFlow.resize(input, (int) this.input_node_shape[1]);


                inferenceInterface.feed(input_node_name, input, input_node_shape);
                inferenceInterface.run(new String[] {output_node_name});
                inferenceInterface.fetch(output_node_name, outputs);
                predictions = VTensorFlow.resize(outputs, this.output_node_shape);

                // For unmarked models the flags are ignored and the raw predictions are returned.
                if(!applyCorrectionFactorAfterPredict)
                    return predictions;

                if((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION & flags) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION){
                    return predictions;
                }

                // The consumer receives the predictions array itself, so any change it makes shows
                // up in the returned value. A null consumer is safe only when this flag is clear
                // or the BEFORE flag already returned.
                if((SpectroColorInstrument.FLAG_LED_CORRECTION & flags) == SpectroColorInstrument.FLAG_LED_CORRECTION)
                    correctionConsumer.accept(predictions);

                if((SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION & flags) == SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION){
                    return predictions;
                }

            }

            return predictions;
        }

    }

    /**
     * Holds one output-space JSON object and the shared model-structure JSON, whose per-model
     * entries are keyed by model name.
     */
    public static final class OutputSpace{
        private final JsonObject outputSpace;
        private final JsonObject annStructure;
        private final String serial;

        public OutputSpace(String serial, JsonObject outputSpace, JsonObject annStructure){
            this.outputSpace = outputSpace;
            this.annStructure = annStructure;
            this.serial = serial;
        }

        /**
         * Builds a new list on each call. File names become "<name>.pb", and each name's structure
         * comes from annStructure. Every entry whose name equals "led_adjustment_after" is marked,
         * including repeated names.
         */
        public List<ModelInfo> getModels(){
            JsonArray modelList = outputSpace.getAsJsonArray("ann_order");
            List<ModelInfo> models = new ArrayList<>();
            for (int i = 0; i < modelList.size(); ++i){
                boolean applyCorrectionFactorAfterPredict = false;
                String modelName = modelList.get(i).getAsString();
                if(outputSpace.has("led_adjustment_after") &&
                        outputSpace.get("led_adjustment_after").getAsString().equals(modelName) )
                        applyCorrectionFactorAfterPredict = true;

                models.add(
                        new ModelInfo(
                                serial,
                                String.format("%s.pb", modelName),
                                annStructure.getAsJsonObject( modelName ),
                                applyCorrectionFactorAfterPredict
                        )
                );
            }
            return models;
        }

        /**
         * Returns null when there is no verification data or the key is absent, instead of
         * throwing.
         */
        public float[] parseVerificationF(String key){
            JsonObject data = getVerificationTileData();
            if(data == null || !data.has( key ))
                return null;

            return JSONSerializer.toFloatList(data.getAsJsonArray(key));
        }

        public double[] parseVerification(String key){
            JsonObject data = getVerificationTileData();
            if(data == null || !data.has( key ))
                return null;

            return JSONSerializer.toDoubles(data.getAsJsonArray(key));
        }

        public SpectralCurve parseVerificationCurve(String key){
            double[] d = parseVerification(key);
            // Start and step are fixed at 400 and 10 here, unlike getSpectralDescriptors, which
            // reads them from output_format.
            return d == null ? null : new SpectralCurve(d, 400, 10);
        }

        public JsonObject getVerificationTileData(){
            return outputSpace.getAsJsonObject("verification_data");
        }

        public boolean isNative(){
            return outputSpace.get("is_native").getAsBoolean();
        }

        public int getPriority(){
            return outputSpace.get("priority").getAsInt();
        }

        public String getCorrectionFormat(){
            return  outputSpace.get("verification_data_description").getAsString();
        }

        public Pair<Illuminants, Observer> getLabSpace(){
            JsonObject output_format = outputSpace.getAsJsonObject("output_format");
            return new Pair<>(
                    Illuminants.fromString( output_format.get("illuminant").getAsString() ),
                    Observer.fromString( output_format.get("observer").getAsString() )
            );
        }

        /**
         * Comparisons with the "form" value ignore case; a missing output_format throws a
         * NullPointerException.
         */
        public boolean isLabOutput(){
            return getOutputFormatID().equalsIgnoreCase( "lab" );
        }

        public boolean isGlossOutput(){
            return getOutputFormatID().equalsIgnoreCase( "gloss" );
        }

        public double[] getGlossCoefficients(){
            JsonObject output_format = outputSpace.getAsJsonObject("output_format");
            return JSONSerializer.toDoubles(
                    output_format.getAsJsonArray( "coefficients" )
            );
        }

        private String getOutputFormatID(){
            return outputSpace.getAsJsonObject("output_format").get("form").getAsString();
        }

        /**
         * An absent "can_search" counts as not matchable.
         */
        public boolean isMatchableOutput(){
           return outputSpace.has("can_search") &&  outputSpace.get("can_search").getAsBoolean();
        }

        public boolean isSpectralOutput(){
            return getOutputFormatID().equalsIgnoreCase( "spectrum" );
        }

        public String getBatchFriendlyName(){
            return outputSpace.get("friendly_name").getAsString();
        }

        public String getBatch(){
            return outputSpace.get("batch").getAsString();
        }

        @Override
        public String toString() {
            return  String.format("Batch: %s\t OutputFormatID: %s\t Native: %s ", getBatch(), getOutputFormatID(), isNative());
        }

        /**
         * The copy keeps sampleWhite unchanged, because runInference may hand back the same array
         * and the division below writes in place. With useLEDs false, the raw white copy is
         * divided directly. The division is float, so a zero prediction yields Infinity or NaN
         * rather than an exception.
         */
        public float[] buildCorrectionFactor(String serial, float[] sampleWhite, boolean useLEDs) {
            float[] buffer = new float[sampleWhite.length];
            System.arraycopy(sampleWhite, 0, buffer, 0, buffer.length);

            //run the white sample through the models, stopping before the correction is applied
            if(useLEDs){
                // The BEFORE flag stops the chain at the marked model before the consumer would be
                // called, which allows the null consumer.
                buffer = VTensorFlow.runInference(
                        Variable.instance().getConfiguration().getApplicationContext(),
                        getModels(),
                        buffer,
                        null,
                        SpectroColorInstrument.FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION
                );
            }

            float[] correction = buffer;
            JsonObject data = getVerificationTileData();
            // Throws a NullPointerException with this message when "verification_data" is absent.
            Objects.requireNonNull(data, "missing verification data");

            // "white" needs at least as many entries as correction, or get(i) throws. For example,
            // a white value of 0.9 over a prediction of 0.6 gives a factor of 1.5.
            JsonArray white = data.getAsJsonArray("white");
            //correction factor: WHITE_MEASURED / MODEL_PREDICTION
            for (int i = 0; i < correction.length; ++i)
                correction[i] = white.get(i).getAsFloat() / (correction[i]);

            return correction;
        }

        public Pair<Integer, Integer> getSpectralDescriptors() {
            JsonObject output_format = outputSpace.getAsJsonObject("output_format");
            return new Pair<>(output_format.get("start").getAsInt(), output_format.get("step").getAsInt());
        }

        /**
         * Tests each model on its own with the stored inputs, not as a chain. Flags of 0 mean no
         * early exit and no consumer call, so null is accepted.
         */
        public void testModelsOrThrow() {
            List<ModelInfo> models = getModels();
            for(ModelInfo info : models){
                try {
                    //Check each model against its stored sample inputs and expected outputs
                    JsonObject modelStructure = annStructure.getAsJsonObject( info.fileName.replace(".pb", "") );
                    JsonArray samples = modelStructure.getAsJsonArray("samples");

                    for(int i = 0; i < samples.size(); ++i){
                        //input_value => output_value
                        final JsonObject sample = samples.get(i).getAsJsonObject();

                        float[] input = JSONSerializer.toFloatList(
                            sample.getAsJsonArray("input_value")
                        );

                        // If the model file is missing, the input comes back unchanged and is
                        // compared directly against the expected output.
                        float[] predictions = info.runInference(
                                Variable.instance().getConnectionManager().getApplicationContext(),
                                null,
                                input,
                                0
                        );

                        float[] expectedOutput =
                                JSONSerializer.toFloatList(
                                        sample.getAsJsonArray("output_value")
                                );

                        // The loop runs over the prediction length, so extra expected values are
                        // ignored and a shorter expected array throws. The tolerance equals 2^-16
                        // in absolute difference.
                        for(int m = 0; m < predictions.length; ++m) {
                            // allowed delta between prediction and expected output
                            if(Math.abs( predictions[m] - expectedOutput[m]) > 0.0000152587890625 )
                                throw new RuntimeException("Runtime Test have failed");
                        }

                    }
                } catch (IOException e) {
                    // A model that cannot be read or loaded fails the test like a wrong prediction.
                    e.printStackTrace();
                    throw new RuntimeException("Runtime Test have failed", e);
                }
            }
        }
    }
}
