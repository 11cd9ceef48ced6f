/*
 * Turns a chroma module's raw sensor reading into Lab colors, with one nested VTRGBCReading
 * subclass per module version. Each constructor parses the module's reference and calibration
 * rows, builds a sense-to-XYZ conversion, converts the raw color to chroma XYZ, rescales it with
 * chroma2newLight, and converts it to Lab. The versions differ in how the conversion matrix is
 * built, in the reference light and row counts they hand to the shared base class, and in which
 * observer the adjusted colors use. Every version appends its unadjusted Lab, converted to D50, to
 * batchedLabColors under the reading's batch; Radius first appends neural-network unified colors
 * built from an Alignment stored in the device Realm.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.RealmManager;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;
import com.welnemex.util.Matrix;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the reading implementations for the different chroma module versions.
 */
abstract class ChromaReading {
    /**
     * Private, so nothing outside this holder can instantiate or extend it; the nested readings
     * extend VTRGBCReading, not this class.
     */
    private ChromaReading() {
        super();
    }

    /**
     * Reading whose row counts come from the parsed reference set rather than a constant, and
     * whose adjusted colors are set only when the stored alignment has an aANN section.
     */
    public static class Radius extends VTRGBCReading {
        /**
         * Number of reference rows; both getColorSetSize and getLinearFitScanSize return it.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private final int length;

        public Radius(double[] rawColor, Observer observer, ChromaModuleInfo moduleInfo, float volts) {
            super(rawColor, volts, moduleInfo);

            double[][] referenceItems = moduleInfo.parseReferenceItems();
            // Must be assigned before the next line, because getColorSetSize returns it to size
            // the calibration parse; e.g. 30 reference rows means 30 calibration rows are
            // requested.
            length = referenceItems.length;

            double[][] sense2XYZCalibrationTable = moduleInfo.parseCalibrationItems(getColorSetSize());

            // sense2XYZ builds the conversion table from the calibration and reference rows, and
            // the overridden sense2ChromaXYZ below multiplies that table by the raw color to give
            // chroma X, Y and Z.
            double[] chromaXYZ = sense2ChromaXYZ(rawColor, sense2XYZ(sense2XYZCalibrationTable, referenceItems));

            // scale colors to the D65 light source
            double[] chromaD65 = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);

            Lab lab = new XYZ(chromaD65, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            // Runs before the line below, so the unified entries it appends come before this
            // reading's own batch entry in batchedLabColors.
            applyUnification(moduleInfo, lab, observer);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        /**
         * Looks up the Alignment stored for the module's batch and applies each uANN network to
         * the Lab. It appends the results in priority order and then appends any leftovers. If an
         * aANN section exists, it also sets both adjusted colors.
         */
        private void applyUnification(final ChromaModuleInfo moduleInfo, final Lab lab, final Observer observer) {
            Gson gson = new Gson();

            JsonObject alignmentJsonObject;
            String[]   alignmentPriorities;

            // Both values are read while the Realm is still open; try-with-resources closes it on
            // exit, including when an exception is thrown.
            try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
                Alignment alignment = realm.where(Alignment.class).equalTo("sourceBatch", moduleInfo.getBatch()).findFirst();

                alignmentJsonObject = alignment.getAlignment();
                alignmentPriorities = alignment.getPriorities();
            }

            Lab adjustedAtWhiteTile95 = null;

            List<BatchedLabColor> uLabs = new LinkedList<>();

            if (alignmentJsonObject.has("uANN")) {
                Type type = new TypeToken<HashMap<Integer, NeuralNetworkData>>() {
                }.getType();

                JsonObject uANNJsonObject = alignmentJsonObject.getAsJsonObject("uANN");

                // The uANN object is keyed by batch; the entry for this reading's batch maps
                // integer keys to networks, e.g. {95: net} yields one unified color labelled "95".
                HashMap<Integer, NeuralNetworkData> uANN = gson.fromJson(uANNJsonObject.get(batch), type);

                for (Map.Entry<Integer, NeuralNetworkData> entry : uANN.entrySet()) {
                    // Each network adjusts the unmodified Lab under the 2 degree observer,
                    // whatever observer was passed in.
                    final Lab uLab = entry.getValue().adjust(lab, Observer.TWO_DEGREE);

                    uLabs.add(new BLC(entry.getKey().toString(), uLab.toLab(Illuminants.D50)));

                    // Keeps the key-95 result so the aANN step below can chain on it.
                    if (entry.getKey() == 95) {
                        adjustedAtWhiteTile95 = uLab;
                    }
                }
            }

            // add the unification in the order they are prioritized in.
            for (String priority : alignmentPriorities) {
                // HashMap iteration order is unspecified, so this pass fixes the output order:
                // priorities ["95", "50"] append key 95 and then key 50, and a priority listed
                // twice appends its entry twice.
                for (BatchedLabColor uLab : uLabs) {
                    if (priority.equals(uLab.getBatch())) {
                        batchedLabColors.addLast(uLab);
                    }
                }
            }

            // make sure any unified batches we didn't find in the priorities
            // are still added.
            if (batchedLabColors.size() != uLabs.size()) {
                // Appends each unified entry whose batch is not already in batchedLabColors, so
                // keys missing from the priorities still end up at the tail, after the prioritized
                // ones.
                for (BatchedLabColor uLab : uLabs) {
                    boolean isSet = false;

                    for (BatchedLabColor adjustedLab : batchedLabColors) {
                        if (adjustedLab.getBatch().equals(uLab.getBatch())) {
                            isSet = true;
                        }
                    }

                    if (!isSet) {
                        batchedLabColors.addLast(uLab);
                    }
                }
            }

            // The aANN network is read from its "95" entry but is only applied when a key-95
            // unified color exists; otherwise the module's own adjustment method is used. Without
            // an aANN section, neither adjusted field is assigned here.
            if (alignmentJsonObject.has("aANN")) {
                NeuralNetworkData neuralNetwork =
                        gson.fromJson(alignmentJsonObject.getAsJsonObject("aANN").get("95"), NeuralNetworkData.class);

                if (adjustedAtWhiteTile95 == null) {
                    // use the default adjust method instead
                    final ColorAdjuster adjuster = moduleInfo.parseAdjustmentMethod();

                    //noinspection SuspiciousNameCombination
                    adjustedLabColor = adjuster.adjust(lab, observer).toLab(Illuminants.D50);
                    adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                }
                else {
                    // Chains the aANN network onto the key-95 unified color rather than onto the
                    // raw Lab, first under the given observer and then under the 10 degree one.
                    adjustedLabColor = neuralNetwork.adjust(adjustedAtWhiteTile95, observer).toLab(Illuminants.D50);
                    adjusted10DegreeLabColor = neuralNetwork.adjust(adjustedAtWhiteTile95, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                }
            }
        }

        @Override
        protected double[] sense2ChromaXYZ(double[] r, double[][] conversionMatrix) {
            // Plain matrix-vector product of the conversion table and the raw color; the
            // constructor uses the first three entries of the result as X, Y and Z.
            return Matrix.multiply(conversionMatrix, r);
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.974, 1.0, 1.082};
        }

        @Override
        protected int getColorSetSize() {
            return length;
        }

        @Override
        protected int getLinearFitScanSize() {
            return length;
        }
    }

    /**
     * Version whose reference rows first pass through updateTristimulus2ChromaLight, and whose
     * conversion is built from 24 reference rows and 24 calibration rows through
     * nonLinearSenseToXYZ and createSense2XYZMatrix.
     */
    public static class Chroma30Reading extends VTRGBCReading {
        public Chroma30Reading(double[] rawColor, Observer observer, ChromaModuleInfo moduleInfo, float volts) {
            super(rawColor, volts, moduleInfo);

            final double[][] referenceItems = updateTristimulus2ChromaLight(moduleInfo.parseReferenceItems());

            // keep only the first getColorSetSize() rows of the reference set
            final double[][] referenceRows = Matrix.copy(referenceItems, getColorSetSize(), 3);

            // nonLinearSenseToXYZ maps the 24 parsed calibration rows against the truncated
            // reference rows.
            final double[][] calibrationItems = nonLinearSenseToXYZ(moduleInfo.parseCalibrationItems(24), referenceRows);

            // Both inputs are transposed, so each row becomes a column before
            // createSense2XYZMatrix; the inherited sense2ChromaXYZ then applies the result.
            final double[] chromaXYZ = sense2ChromaXYZ(rawColor, createSense2XYZMatrix(Matrix.transpose(referenceRows), Matrix.transpose(calibrationItems))); // res is a 1x3 matrix.

            // scale colors to a D65 light source
            double[] chromaD65 = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);

            Lab lab = new XYZ(chromaD65, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            ColorAdjuster adjuster = moduleInfo.parseAdjustmentMethod();

            // Unlike Chroma21 and Chroma20, the primary adjusted color here uses the observer
            // argument; the 10 degree color is computed regardless.
            adjustedLabColor = adjuster.adjust(lab, observer).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getChromaReferenceLight() {
            // Batches "21" and "20" get a different third component; every other batch, including
            // unrecognised ones, takes the else branch.
            if ((batch.equals("21")) || (batch.equals("20"))) {
                return new double[]{0.98, 1.0, 0.93};
            }
            else {
                return new double[]{0.98, 1.0, 0.88};
            }
        }

        @Override
        protected int getColorSetSize() {
            return 24;
        }

        @Override
        protected int getLinearFitScanSize() {
            return 24;
        }
    }

    /**
     * Same pipeline as Chroma30Reading, but the primary adjusted color always uses the 2 degree
     * observer, and the reference light does not depend on the batch.
     */
    public static final class Chroma21Reading extends VTRGBCReading {
        public Chroma21Reading(double[] rawColor, ChromaModuleInfo moduleInfo, float volts) {
            super(rawColor, volts, moduleInfo);

            final double[][] referenceItems = updateTristimulus2ChromaLight(moduleInfo.parseReferenceItems());

            final double[][] referenceRows = Matrix.copy(referenceItems, getColorSetSize(), 3);

            // only the first 24 calibration sets are used
            final double[][] calibrationItems = nonLinearSenseToXYZ(moduleInfo.parseCalibrationItems(24), referenceRows);

            final double[] chromaXYZ = sense2ChromaXYZ(rawColor, createSense2XYZMatrix(Matrix.transpose(referenceRows), Matrix.transpose(calibrationItems))); // res is a 1x3 matrix.

            // scale colors to a D65 light source
            double[] chromaD65 = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);

            Lab lab = new XYZ(chromaD65, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            ColorAdjuster adjuster = moduleInfo.parseAdjustmentMethod();

            adjustedLabColor = adjuster.adjust(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.98, 1.0, 0.93};
        }

        @Override
        protected int getColorSetSize() {
            return 24;
        }

        @Override
        protected int getLinearFitScanSize() {
            return 24;
        }
    }

    /**
     * Version that, like Radius, builds its table with sense2XYZ and multiplies it directly by the
     * raw color, using a fixed 96 rows.
     */
    public static final class Chroma20Reading extends VTRGBCReading {
        protected Chroma20Reading(double[] rawColor, ChromaModuleInfo moduleInfo, float volts) {
            super(rawColor, volts, moduleInfo);

            double[][] referenceItems = moduleInfo.parseReferenceItems();

            double[][] sense2XYZCalibrationTable = moduleInfo.parseCalibrationItems(getColorSetSize());

            double[] chromaXYZ = sense2ChromaXYZ(rawColor, sense2XYZ(sense2XYZCalibrationTable, referenceItems));

            // scale colors to the D65 light source
            double[] chromaD65 = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);

            Lab lab = new XYZ(chromaD65, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            final ColorAdjuster chromaAdjuster = moduleInfo.parseAdjustmentMethod();

            this.adjustedLabColor = chromaAdjuster.adjust(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            this.adjusted10DegreeLabColor = chromaAdjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.96, 1.0, 0.92};
        }

        @Override
        protected double[] sense2ChromaXYZ(double[] r, double[][] conversionMatrix) {
            return Matrix.multiply(conversionMatrix, r);
        }

        @Override
        protected int getColorSetSize() {
            return 96;
        }

        @Override
        protected int getLinearFitScanSize() {
            return 96;
        }
    }

    /**
     * Version that parses 51 calibration rows but fits the conversion on only the first 24, and
     * keeps its chroma values in D50 rather than D65.
     */
    public static final class Chroma11Reading extends VTRGBCReading {
        public Chroma11Reading(double[] rawColor, ChromaModuleInfo moduleInfo, float volts) {
            super(rawColor, volts, moduleInfo);

            final double[][] referenceItems = updateTristimulus2ChromaLight(moduleInfo.parseReferenceItems());

            // All 51 rows go through nonLinearSenseToXYZ against the full reference set;
            // truncation happens only for the fit below.
            final double[][] calibrationItems = nonLinearSenseToXYZ(moduleInfo.parseCalibrationItems(getColorSetSize()), referenceItems);

            // the linear fit only uses the first getLinearFitScanSize() rows
            final double[] chromaXYZ = sense2ChromaXYZ
                    (
                            rawColor,
                            createSense2XYZMatrix
                                    (
                                            Matrix.transpose(Matrix.copy(referenceItems, getLinearFitScanSize(), referenceItems[0].length)),
                                            Matrix.transpose(Matrix.copy(calibrationItems, getLinearFitScanSize(), calibrationItems[0].length))
                                    )
                    );

            // Passes false where the other versions pass true, and the result is then read as D50
            // XYZ instead of D65.
            double[] chromaD50 = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], false);

            Lab lab = new XYZ(chromaD50, Illuminants.D50, Observer.TWO_DEGREE).toLab();

            final ColorAdjuster adjuster = moduleInfo.parseAdjustmentMethod();

            adjustedLabColor = adjuster.adjust(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjusted10DegreeLabColor = adjuster.adjust(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new BLC(batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.988754, 1.0, 0.7768643664821};
        }

        @Override
        protected int getColorSetSize() {
            return 51;
        }

        @Override
        protected int getLinearFitScanSize() {
            return 24;
        }
    }
}
