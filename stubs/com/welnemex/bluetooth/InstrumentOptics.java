// Part of the instrument stand-in (stubs/com/welnemex/stubs/instrument): what a real colour
// instrument would physically measure for a colour. It lives in the SDK's package because it runs
// the SDK's own package-private conversions (ChromaReading.Radius, SpectroInfo) on the device data
// the SDK stored, and solves for the reading that those conversions turn into the wanted colour.
package com.welnemex.bluetooth;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public final class InstrumentOptics {
    private InstrumentOptics() {
    }

    private static ChromaModuleInfo deviceData(String serial) {
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            ChromaModuleInfo info = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
            if (info == null) return null;
            info.applyCalibrationItemFix();
            return realm.copyFromRealm(info);
        }
    }

    private static VTensorFlow.OutputSpace nativeSpace(ChromaModuleInfo info) {
        return SpectroInfo.requireNativeOutputSpace(SpectroInfo.parseSpectroInfo(info));
    }

    /**
     * The native spectral pipeline (models and stored correction factor, as a scan runs them)
     * applied to an input of ones: reflectance i = sense i * gain i. Ones without device data.
     */
    public static float[] spectralGain(String serial, int senseCount) {
        float[] ones = new float[senseCount];
        Arrays.fill(ones, 1f);
        ChromaModuleInfo info = deviceData(serial);
        if (info == null) return ones;
        float[] gain = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(),
                nativeSpace(info).getModels(), ones,
                SpectroColorInstrument.getCorrectionFactorFunc(info.copyCorrectionFactor()),
                SpectroColorInstrument.FLAG_LED_CORRECTION);
        for (int i = 0; i < gain.length; i++) {
            if (!(gain[i] > 0)) gain[i] = 1f;
        }
        return gain;
    }

    /**
     * A verification tile's reflectance from the device data ("white" is the calibration cap), or
     * null without device data.
     */
    public static double[] verificationTile(String serial, String name, int senseCount) {
        ChromaModuleInfo info = deviceData(serial);
        double[] tile = info == null ? null : nativeSpace(info).parseVerification(name);
        return tile == null ? null : Arrays.copyOf(tile, senseCount);
    }

    /**
     * The four ambient values that the device data's gloss space turns into gloss for these sense
     * values (equal values, each rescaled as a scan rescales it), or null without a gloss space.
     */
    public static float[] glossAmbient(String serial, float[] sense, double gloss) {
        ChromaModuleInfo info = deviceData(serial);
        if (info == null || info.getAdjustmentMethod() == null) return null;
        VTensorFlow.OutputSpace space = null;
        for (VTensorFlow.OutputSpace s : SpectroInfo.requireOutputSpaces(SpectroInfo.parseSpectroInfo(info))) {
            if (space == null && s.isGlossOutput()) space = s;
        }
        if (space == null) return null;
        float[] cf = space.buildCorrectionFactor(serial, info.copyScaledFieldCalibrationSenseValues(), false);
        float[] input = new float[sense.length];
        for (int i = 0; i < input.length; i++) input[i] = sense[i] * cf[i];
        double y = VTensorFlow.runInference(Variable.instance().getConfiguration().getApplicationContext(),
                space.getModels(), input, null, 0)[0];
        double[] coefficients = space.getGlossCoefficients();
        double x = 0;
        for (int iteration = 0; iteration < 50; iteration++) {
            double p = 0, dp = 0;
            for (double c : coefficients) {
                dp = dp * x + p;
                p = p * x + c;
            }
            if (dp == 0) break;
            x -= (p - gloss) / dp;
        }
        float[] white = space.parseVerificationF("white"), calibration = info.copyAmbientFieldCalibrationSenseValues();
        float[] ambient = new float[calibration.length];
        for (int i = 0; i < ambient.length; i++) ambient[i] = (float) ((y - x) * calibration[i] / white[i + sense.length - 1]);
        return ambient;
    }

    public static double[] factoryWhite(String serial) {
        ChromaModuleInfo info = deviceData(serial);
        return info == null ? null : toArray(info.getFactoryWhitePoint());
    }

    /**
     * The raw X, Y, Z a tristimulus instrument calibrated on its white cap (white point ratio 1)
     * turns into target, or null without device data.
     */
    public static double[] tristimulusRaw(String serial, LabColor target) {
        ChromaModuleInfo info = deviceData(serial);
        if (info == null) return null;
        double[] black = toArray(info.getFactoryBlackPoint());
        double[] white = toArray(info.getFactoryWhitePoint());
        double y = Math.pow((target.getL() + 16) / 116, 3);
        double[] start = new double[3];
        for (int i = 0; i < 3; i++) start[i] = Math.max(white[i] - black[i], 1e-3) * y;
        double[] xyz = solve(r -> lab(new ChromaReading.Radius(r.clone(), Observer.TWO_DEGREE, info, -1f)
                .getAdjustedLabColor(target.getIlluminant(), target.getObserverAngle())), lab(target), start);
        for (int i = 0; i < 3; i++) xyz[i] = Math.max(xyz[i], 0) + black[i];
        return xyz;
    }

    public static double[] lab(LabColor lab) {
        return new double[]{lab.getL(), lab.getA(), lab.getB()};
    }

    /**
     * Damped Newton search for x with f(x) = target (three unknowns, numeric Jacobian).
     */
    public static double[] solve(Function<double[], double[]> f, double[] target, double[] start) {
        double[] x = start.clone();
        double error = distance(f.apply(x), target);
        for (int iteration = 0; iteration < 40 && error > 1e-6; iteration++) {
            double[] fx = f.apply(x);
            double[][] jacobian = new double[3][3];
            for (int j = 0; j < 3; j++) {
                double h = 1e-6 * Math.max(Math.abs(x[j]), 1e-2);
                double[] xh = x.clone();
                xh[j] += h;
                double[] fh = f.apply(xh);
                for (int i = 0; i < 3; i++) jacobian[i][j] = (fh[i] - fx[i]) / h;
            }
            double[] step = solveLinear(jacobian, new double[]{target[0] - fx[0], target[1] - fx[1], target[2] - fx[2]});
            if (step == null) break;
            double scale = 1;
            double[] next = x;
            double nextError = error;
            for (int halving = 0; halving < 30 && nextError >= error; halving++, scale /= 2) {
                next = new double[]{x[0] + scale * step[0], x[1] + scale * step[1], x[2] + scale * step[2]};
                nextError = distance(f.apply(next), target);
            }
            if (nextError >= error) break;
            x = next;
            error = nextError;
        }
        return x;
    }

    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < 3; i++) sum += (a[i] - b[i]) * (a[i] - b[i]);
        return Double.isNaN(sum) ? Double.MAX_VALUE : Math.sqrt(sum);
    }

    private static double[] solveLinear(double[][] m, double[] v) {
        double det = det(m);
        if (Math.abs(det) < 1e-300 || Double.isNaN(det)) return null;
        double[] result = new double[3];
        for (int c = 0; c < 3; c++) {
            double[][] replaced = {m[0].clone(), m[1].clone(), m[2].clone()};
            for (int r = 0; r < 3; r++) replaced[r][c] = v[r];
            result[c] = det(replaced) / det;
        }
        return result;
    }

    private static double det(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    private static double[] toArray(List<Double> values) {
        double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++) array[i] = values.get(i);
        return array;
    }
}
