/*
 * Builds fixed-grid tables at class load and serves slices of them. The tables are the
 * colour-matching functions for two observers and the relative spectral power of each illuminant.
 * grid pads tables that start at other wavelengths onto one shared 99-point grid. Illuminant A
 * comes from Planck's law and the D series from the daylight components. sample turns a caller's
 * start index, count and step into grid indexes, with range checks. whitePoint sums illuminant
 * times matching function over the whole range at the illuminant's step, then caches the
 * Y-normalised result per illuminant and observer.
 */
package com.welnemex.bluetooth.spectro;

import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;

import java.util.EnumMap;

/**
 * CIE colour-matching functions and illuminant relative spectral power distributions, kept on a
 * 5 nm grid from 340 to 830 nm (index i is 340 + 5 i nm). Indexes given by callers count in
 * steps of the requested spacing from 340 nm: index 6 at step 10 is 400 nm. The daylight and
 * A illuminants are sampled every 10 nm, the fluorescent ones every 5 nm, which is how
 * SpectralCurve.toLab uses them.
 */
public final class SpectralConstants {
    /**
     * Changing either bound moves every grid index, so the tables' start offsets and the daylight
     * interleaving below depend on these values.
     */
    public static final int START_WAVELENGTH = 340;
    public static final int END_WAVELENGTH = 830;
    /**
     * SIZE is 99: (830 - 340) / 5 + 1 points, both ends included.
     */
    private static final int SIZE = (END_WAVELENGTH - START_WAVELENGTH) / 5 + 1;

    // CIE 1931 2° standard observer, 5 nm from 360 nm (CIE 15 / ISO 11664-1); zero past the last value.
    private static final double[] X2 = {
            0.0001299, 0.0002321, 0.0004149, 0.0007416, 0.001368, 0.002236, 0.004243, 0.00765,
            0.01431, 0.02319, 0.04351, 0.07763, 0.13438, 0.21477, 0.2839, 0.3285,
            0.34828, 0.34806, 0.3362, 0.3187, 0.2908, 0.2511, 0.19536, 0.1421,
            0.09564, 0.05795001, 0.03201, 0.0147, 0.0049, 0.0024, 0.0093, 0.0291,
            0.06327, 0.1096, 0.1655, 0.2257499, 0.2904, 0.3597, 0.4334499, 0.5120501,
            0.5945, 0.6784, 0.7621, 0.8425, 0.9163, 0.9786, 1.0263, 1.0567,
            1.0622, 1.0456, 1.0026, 0.9384, 0.8544499, 0.7514, 0.6424, 0.5419,
            0.4479, 0.3608, 0.2835, 0.2187, 0.1649, 0.1212, 0.0874, 0.0636,
            0.04677, 0.0329, 0.0227, 0.01584, 0.01135916, 0.008110916, 0.005790346, 0.004109457,
            0.002899327, 0.00204919, 0.001439971, 0.0009999493, 0.0006900786, 0.0004760213, 0.0003323011, 0.0002348261,
            0.0001661505, 0.000117413, 8.307527E-5, 5.870652E-5, 4.150994E-5, 2.935326E-5, 2.067383E-5, 1.455977E-5,
            1.025398E-5, 7.221456E-6, 5.085868E-6, 3.581652E-6, 2.522525E-6, 1.776509E-6, 1.251141E-6
    };
    /**
     * 95 values, 360 to 830 nm, the same span as X2.
     */
    private static final double[] Y2 = {
            3.917E-6, 6.965E-6, 1.239E-5, 2.202E-5, 3.9E-5, 6.4E-5, 0.00012, 0.000217,
            0.000396, 0.00064, 0.00121, 0.00218, 0.004, 0.0073, 0.0116, 0.01684,
            0.023, 0.0298, 0.038, 0.048, 0.06, 0.0739, 0.09098, 0.1126,
            0.13902, 0.1693, 0.20802, 0.2586, 0.323, 0.4073, 0.503, 0.6082,
            0.71, 0.7932, 0.862, 0.9148501, 0.954, 0.9803, 0.9949501, 1,
            0.995, 0.9786, 0.952, 0.9154, 0.87, 0.8163, 0.757, 0.6949,
            0.631, 0.5668, 0.503, 0.4412, 0.381, 0.321, 0.265, 0.217,
            0.175, 0.1382, 0.107, 0.0816, 0.061, 0.04458, 0.032, 0.0232,
            0.017, 0.01192, 0.00821, 0.005723, 0.004102, 0.002929, 0.002091, 0.001484,
            0.001047, 0.00074, 0.00052, 0.0003611, 0.0002492, 0.0001719, 0.00012, 8.48E-5,
            6E-5, 4.24E-5, 3E-5, 2.12E-5, 1.499E-5, 1.06E-5, 7.4657E-6, 5.2578E-6,
            3.7029E-6, 2.6078E-6, 1.8366E-6, 1.2934E-6, 9.1093E-7, 6.4153E-7, 4.5181E-7
    };
    /**
     * Only 58 values, 360 to 645 nm; grid fills the rest of the range with zeros.
     */
    private static final double[] Z2 = {
            0.0006061, 0.001086, 0.001946, 0.003486, 0.006450001, 0.01054999, 0.02005001, 0.03621,
            0.06785001, 0.1102, 0.2074, 0.3713, 0.6456, 1.0390501, 1.3856, 1.62296,
            1.74706, 1.7826, 1.77211, 1.7441, 1.6692, 1.5281, 1.28764, 1.0419,
            0.8129501, 0.6162, 0.46518, 0.3533, 0.272, 0.2123, 0.1582, 0.1117,
            0.07824999, 0.05725001, 0.04216, 0.02984, 0.0203, 0.0134, 0.008749999, 0.005749999,
            0.0039, 0.002749999, 0.0021, 0.0018, 0.001650001, 0.0014, 0.0011, 0.001,
            0.0008, 0.0006, 0.00034, 0.00024, 0.00019, 0.0001, 4.999999E-5, 3E-5,
            2E-5, 1E-5
    };
    // CIE 1964 10° supplementary standard observer, 5 nm from 360 nm (CIE 15 / ISO 11664-1).
    private static final double[] X10 = {
            1.222E-7, 9.1927E-7, 5.9586E-6, 3.3266E-5, 0.000159952, 0.00066244, 0.0023616, 0.0072423,
            0.0191097, 0.0434, 0.084736, 0.140638, 0.204492, 0.264737, 0.314679, 0.357719,
            0.383734, 0.386726, 0.370702, 0.342957, 0.302273, 0.254085, 0.195618, 0.132349,
            0.080507, 0.041072, 0.016172, 0.005132, 0.003816, 0.015444, 0.037465, 0.071358,
            0.117749, 0.172953, 0.236491, 0.304213, 0.376772, 0.451584, 0.529826, 0.616053,
            0.705224, 0.793832, 0.878655, 0.951162, 1.01416, 1.0743, 1.11852, 1.1343,
            1.12399, 1.0891, 1.03048, 0.95074, 0.856297, 0.75493, 0.647467, 0.53511,
            0.431567, 0.34369, 0.268329, 0.2043, 0.152568, 0.11221, 0.0812606, 0.05793,
            0.0408508, 0.028623, 0.0199413, 0.013842, 0.00957688, 0.0066052, 0.00455263, 0.0031447,
            0.00217496, 0.0015057, 0.00104476, 0.00072745, 0.000508258, 0.00035638, 0.000250969, 0.00017773,
            0.00012639, 9.0151E-5, 6.45258E-5, 4.6339E-5, 3.34117E-5, 2.4209E-5, 1.76115E-5, 1.2855E-5,
            9.41363E-6, 6.913E-6, 5.09347E-6, 3.7671E-6, 2.79531E-6, 2.082E-6, 1.55314E-6
    };
    private static final double[] Y10 = {
            1.3398E-8, 1.0065E-7, 6.511E-7, 3.625E-6, 1.7364E-5, 7.156E-5, 0.0002534, 0.0007685,
            0.0020044, 0.004509, 0.008756, 0.014456, 0.021391, 0.029497, 0.038676, 0.049602,
            0.062077, 0.074704, 0.089456, 0.106256, 0.128201, 0.152761, 0.18519, 0.21994,
            0.253589, 0.297665, 0.339133, 0.395379, 0.460777, 0.53136, 0.606741, 0.68566,
            0.761757, 0.82333, 0.875211, 0.92381, 0.961988, 0.9822, 0.991761, 0.99911,
            0.99734, 0.98238, 0.955552, 0.915175, 0.868934, 0.825623, 0.777405, 0.720353,
            0.658341, 0.593878, 0.527963, 0.461834, 0.398057, 0.339554, 0.283493, 0.228254,
            0.179828, 0.140211, 0.107633, 0.081187, 0.060281, 0.044096, 0.0318004, 0.0226017,
            0.0159051, 0.0111303, 0.0077488, 0.0053751, 0.00371774, 0.00256456, 0.00176847, 0.00122239,
            0.00084619, 0.00058644, 0.00040741, 0.000284041, 0.00019873, 0.00013955, 9.8428E-5, 6.9819E-5,
            4.9737E-5, 3.55405E-5, 2.5486E-5, 1.83384E-5, 1.3249E-5, 9.6196E-6, 7.0128E-6, 5.1298E-6,
            3.76473E-6, 2.77081E-6, 2.04613E-6, 1.51677E-6, 1.12809E-6, 8.4216E-7, 6.297E-7
    };
    /**
     * 40 values, 360 to 555 nm; zero above that after padding.
     */
    private static final double[] Z10 = {
            5.35027E-7, 4.0283E-6, 2.61437E-5, 0.00014622, 0.000704776, 0.0029278, 0.0104822, 0.032344,
            0.0860109, 0.19712, 0.389366, 0.65676, 0.972542, 1.2825, 1.55348, 1.7985,
            1.96728, 2.0273, 1.9948, 1.9007, 1.74537, 1.5549, 1.31756, 1.0302,
            0.772125, 0.57006, 0.415254, 0.302356, 0.218502, 0.159249, 0.112044, 0.082248,
            0.060709, 0.04305, 0.030451, 0.020584, 0.013676, 0.007918, 0.003988, 0.001091
    };
    // CIE daylight components S0, S1, S2, 10 nm from 340 nm (CIE 15, Table T.2).
    private static final double[] S0 = {
            57.3, 61.8, 61.5, 68.8, 63.4, 65.8, 94.8, 104.8, 105.9, 96.8, 113.9, 125.6, 125.5,
            121.3, 121.3, 113.5, 113.1, 110.8, 106.5, 108.8, 105.3, 104.4, 100, 96, 95.1, 89.1,
            90.5, 90.3, 88.4, 84, 85.1, 81.9, 82.6, 84.9, 81.3, 71.9, 74.3, 76.4, 63.3,
            71.7, 77, 65.2, 47.7, 68.6, 65, 66, 61, 53.3, 58.9, 61.9
    };
    /**
     * S1 and S2 run alongside S0, 50 values each at 340, 350, … 830 nm.
     */
    private static final double[] S1 = {
            40.6, 41.6, 38, 42.4, 38.5, 35, 43.4, 46.3, 43.9, 37.1, 36.7, 35.9, 32.6,
            27.9, 24.3, 20.1, 16.2, 13.2, 8.6, 6.1, 4.2, 1.9, 0, -1.6, -3.5, -3.5,
            -5.8, -7.2, -8.6, -9.5, -10.9, -10.7, -12, -14, -13.6, -12, -13.3, -12.9, -10.6,
            -11.6, -12.2, -10.2, -7.8, -11.2, -10.4, -10.6, -9.7, -8.3, -9.3, -9.8
    };
    private static final double[] S2 = {
            7.8, 6.7, 5.3, 6.1, 3, 1.2, -1.1, -0.5, -0.7, -1.2, -2.6, -2.9, -2.8,
            -2.6, -2.6, -1.8, -1.5, -1.3, -1.2, -1, -0.5, -0.3, 0, 0.2, 0.5, 2.1,
            3.2, 4.1, 4.7, 5.1, 6.7, 7.3, 8.6, 9.8, 10.2, 8.3, 9.6, 8.5, 7,
            7.6, 8, 6.7, 5.2, 7.4, 6.8, 7, 6.4, 5.5, 6.1, 6.5
    };
    // CIE fluorescent illuminants F2, F7, F11, 5 nm from 380 to 780 nm (CIE 15, Table T.6).
    private static final double[] F2 = {
            1.18, 1.48, 1.84, 2.15, 3.44, 15.69, 3.85, 3.74, 4.19, 4.62, 5.06, 34.98, 11.81, 6.27,
            6.63, 6.93, 7.19, 7.4, 7.54, 7.62, 7.65, 7.62, 7.62, 7.45, 7.28, 7.15, 7.05, 7.04,
            7.16, 7.47, 8.04, 8.88, 10.01, 24.88, 16.64, 14.59, 16.16, 17.56, 18.62, 21.47, 22.79, 19.29,
            18.66, 17.73, 16.54, 15.21, 13.8, 12.36, 10.95, 9.65, 8.4, 7.32, 6.31, 5.43, 4.68, 4.02,
            3.45, 2.96, 2.55, 2.19, 1.89, 1.64, 1.53, 1.27, 1.1, 0.99, 0.88, 0.76, 0.68, 0.61,
            0.56, 0.54, 0.51, 0.47, 0.47, 0.43, 0.46, 0.47, 0.4, 0.33, 0.27
    };
    /**
     * F7 and F11 have the same 81 points as F2, 380 to 780 nm, placed from grid index 8.
     */
    private static final double[] F7 = {
            2.56, 3.18, 3.84, 4.53, 6.15, 19.37, 7.37, 7.05, 7.71, 8.41, 9.15, 44.14, 17.52, 11.35,
            12, 12.58, 13.08, 13.45, 13.71, 13.88, 13.95, 13.93, 13.82, 13.64, 13.43, 13.25, 13.08, 12.93,
            12.78, 12.6, 12.44, 12.33, 12.26, 29.52, 17.05, 12.44, 12.58, 12.72, 12.83, 15.46, 16.75, 12.83,
            12.67, 12.45, 12.19, 11.89, 11.6, 11.35, 11.12, 10.95, 10.76, 10.42, 10.11, 10.04, 10.02, 10.11,
            9.87, 8.65, 7.27, 6.44, 5.83, 5.41, 5.04, 4.57, 4.12, 3.77, 3.46, 3.08, 2.73, 2.47,
            2.25, 2.06, 1.9, 1.75, 1.62, 1.54, 1.45, 1.32, 1.17, 0.99, 0.81
    };
    private static final double[] F11 = {
            0.91, 0.63, 0.46, 0.37, 1.29, 12.68, 1.59, 1.79, 2.46, 3.38, 4.49, 33.94, 12.13, 6.95,
            7.19, 7.12, 6.72, 6.13, 5.46, 4.79, 5.66, 14.29, 14.96, 8.97, 4.72, 2.33, 1.47, 1.1,
            0.89, 0.83, 1.18, 4.9, 39.59, 72.84, 32.61, 7.52, 2.83, 1.96, 1.67, 4.43, 11.28, 14.76,
            12.73, 9.74, 7.33, 9.72, 55.27, 42.58, 13.18, 13.16, 12.26, 5.11, 2.07, 2.34, 3.58, 3.01,
            2.48, 2.14, 1.54, 1.33, 1.46, 1.94, 2, 1.2, 1.35, 4.1, 5.58, 2.51, 0.57, 0.27,
            0.23, 0.21, 0.24, 0.24, 0.2, 0.24, 0.32, 0.26, 0.16, 0.12, 0.09
    };

    /**
     * Static fields initialise in declaration order, so these must stay below the arrays they
     * read, or grid would receive null. Each matching function starts at grid index 4 (360 nm),
     * leaving 340 to 355 nm at zero.
     */
    private static final double[][] CMF_2 = {grid(X2, 360), grid(Y2, 360), grid(Z2, 360)};
    private static final double[][] CMF_10 = {grid(X10, 360), grid(Y10, 360), grid(Z10, 360)};
    /**
     * Filled once by the static block below, which runs after the daylight component arrays are
     * set.
     */
    private static final EnumMap<Illuminants, double[]> SPD = new EnumMap<>(Illuminants.class);
    /**
     * Lazy white-point cache indexed by enum ordinals; a slot stays null until whitePoint first
     * fills it.
     */
    private static final double[][][] WHITE = new double[Illuminants.values().length][Observer.values().length][];

    static {
        // Every Illuminants constant needs a case in create, or the throw there makes class
        // initialisation fail.
        for (Illuminants illuminant : Illuminants.values()) {
            SPD.put(illuminant, create(illuminant));
        }
    }

    private SpectralConstants() {
    }

    private static double[] create(Illuminants illuminant) {
        switch (illuminant) {
            case A:
                // Illuminant A is computed rather than tabulated, at 2848 K, over all 99 grid
                // points.
                return planckian(2848);
            case D50:
                // Each D illuminant is built from S0, S1 and S2 at the temperature passed; D65
                // uses 6504 K.
                return daylight(5003);
            case D55:
                return daylight(5503);
            case D65:
                return daylight(6504);
            case D75:
                return daylight(7504);
            // Fluorescent tables are measured data placed on the grid from 380 nm (index 8), with
            // zeros outside 380 to 780 nm.
            case F2:
                return grid(F2, 380);
            case F7:
                return grid(F7, 380);
            case F11:
                return grid(F11, 380);
            default:
                throw new IllegalArgumentException("no spectral table for " + illuminant);
        }
    }

    /** Places a 5 nm table that starts at the given wavelength on the full grid, zero elsewhere. */
    private static double[] grid(double[] values, int start) {
        // The offset is (start - 340) / 5, e.g. 4 for 360 nm and 8 for 380 nm; a table reaching
        // past 830 nm makes arraycopy throw IndexOutOfBoundsException.
        double[] out = new double[SIZE];
        System.arraycopy(values, 0, out, (start - START_WAVELENGTH) / 5, values.length);
        return out;
    }

    /**
     * CIE standard illuminant A: 100 (560/λ)^5 (e^(c2/(560 T)) - 1) / (e^(c2/(λ T)) - 1), with
     * c2 = 1.435e7 nm K and T = 2848 K.
     */
    private static double[] planckian(double t) {
        // expm1(x) gives e^x - 1 without cancellation for small x. At λ = 560 nm the two expm1
        // terms are equal and the value is exactly 100, the normalisation point.
        double c2 = 1.435e7;
        double[] out = new double[SIZE];
        for (int i = 0; i < SIZE; i++) {
            double l = START_WAVELENGTH + 5 * i;
            out[i] = 100 * Math.pow(560 / l, 5) * Math.expm1(c2 / (560 * t)) / Math.expm1(c2 / (l * t));
        }
        return out;
    }

    /**
     * CIE daylight at the correlated colour temperature t (K): S0 + M1 S1 + M2 S2 with M1 and M2
     * rounded to three decimals, 5 nm values linearly interpolated from the 10 nm ones (CIE 15).
     */
    private static double[] daylight(double t) {
        // The daylight chromaticity x is a cubic in 1/T, with separate coefficients above 7000 K;
        // yd follows as a quadratic in xd. For D65 (6504 K) this gives xd ≈ 0.3127 and yd ≈ 0.329.
        double xd = t <= 7000
                ? -4.6070e9 / (t * t * t) + 2.9678e6 / (t * t) + 0.09911e3 / t + 0.244063
                : -2.0064e9 / (t * t * t) + 1.9018e6 / (t * t) + 0.24748e3 / t + 0.237040;
        double yd = -3.000 * xd * xd + 2.870 * xd - 0.275;
        double m = 0.0241 + 0.2562 * xd - 0.7341 * yd;
        // Math.round(v * 1000) / 1000.0 keeps three decimals, e.g. -0.29547 becomes -295 / 1000.0
        // = -0.295; m is the shared denominator of M1 and M2.
        double m1 = Math.round((-1.3515 - 1.7703 * xd + 5.9114 * yd) / m * 1000) / 1000.0;
        double m2 = Math.round((0.0300 - 31.4424 * xd + 30.0717 * yd) / m * 1000) / 1000.0;
        double[] out = new double[SIZE];
        // The 50 ten-nm values land on even grid indexes 0, 2, … 98, i.e. 340, 350, … 830 nm.
        for (int i = 0; i < S0.length; i++) {
            out[2 * i] = S0[i] + m1 * S1[i] + m2 * S2[i];
        }
        // Odd indexes take the mean of their two neighbours, so index 1 (345 nm) averages 340 and
        // 350 nm. The last odd index, 97, reads index 98, which the loop above has already set.
        for (int i = 1; i < SIZE; i += 2) {
            out[i] = (out[i - 1] + out[i + 1]) / 2;
        }
        return out;
    }

    private static double[][] cmf(Observer observer) {
        // Any Observer constant other than these two throws IllegalArgumentException.
        switch (observer) {
            case TWO_DEGREE:
                return CMF_2;
            case TEN_DEGREE:
                return CMF_10;
            default:
                throw new IllegalArgumentException("no colour-matching functions for " + observer);
        }
    }

    /** count values from the 5 nm table, starting at index startIndex of a step nm grid. */
    private static double[] sample(double[] table, int startIndex, int count, int step) {
        // Only positive multiples of 5 map onto the grid. Step 10 gives stride 2 and reads every
        // other table value, with no interpolation.
        if (step <= 0 || step % 5 != 0) {
            throw new IllegalArgumentException("unsupported spectral step " + step);
        }
        int stride = step / 5;
        // The last requested point, (startIndex + count - 1) * stride, must fall inside the 99
        // points. Example: startIndex 6, count 5, step 10 reads grid 12, 14, … 20, i.e. 400 to 440
        // nm. startIndex 0 with count 50 at step 10 ends at index 98, exactly 830 nm. startIndex 0
        // with count 0 returns an empty array.
        if (startIndex < 0 || count < 0 || (startIndex + count - 1) * stride >= SIZE) {
            throw new IllegalArgumentException("spectral range outside 340-830 nm");
        }
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            out[i] = table[(startIndex + i) * stride];
        }
        return out;
    }

    /**
     * Relative spectral power of the illuminant at its own spacing (10 nm, or 5 nm for the
     * fluorescent illuminants), count values from startIndex.
     */
    public static double[] getReferenceIlluminant(Illuminants illuminant, int startIndex, int count) {
        // The step comes from the illuminant itself, so startIndex counts in that illuminant's
        // spacing.
        return sample(SPD.get(illuminant), startIndex, count, illuminant.getSpectralStep());
    }

    /**
     * Colour-matching function x̄ (component 0), ȳ (1) or z̄ (2) of the observer, count values
     * from startIndex on a step nm grid.
     */
    public static double[] colorMatchingFunction(int component, Observer observer, int startIndex, int count, int step) {
        // A component outside 0 to 2 throws ArrayIndexOutOfBoundsException at the row lookup.
        return sample(cmf(observer)[component], startIndex, count, step);
    }

    /**
     * Tristimulus values of the perfect reflecting diffuser, Y = 1, summed over 340-830 nm at the
     * illuminant's spacing, i.e. the same sums SpectralCurve.toLab forms for a full-range curve.
     */
    public static double[] whitePoint(Illuminants illuminant, Observer observer) {
        // A null slot means this illuminant and observer pair has not been computed yet.
        double[] white = WHITE[illuminant.ordinal()][observer.ordinal()];
        if (white == null) {
            // Point count covering 340 to 830 nm at the illuminant's step: 50 at 10 nm, 99 at 5
            // nm.
            int count = (END_WAVELENGTH - START_WAVELENGTH) / illuminant.getSpectralStep() + 1;
            double[] s = getReferenceIlluminant(illuminant, 0, count);
            double[] sums = new double[3];
            // Both arrays are sampled at the same step from index 0, so index i refers to the same
            // wavelength in s and in bar.
            for (int c = 0; c < 3; c++) {
                double[] bar = colorMatchingFunction(c, observer, 0, count, illuminant.getSpectralStep());
                for (int i = 0; i < count; i++) {
                    sums[c] += s[i] * bar[i];
                }
            }
            // Dividing by the Y sum scales the white to Y = 1, so any constant factor in the
            // illuminant's power cancels out.
            white = new double[]{sums[0] / sums[1], 1.0, sums[2] / sums[1]};
            WHITE[illuminant.ordinal()][observer.ordinal()] = white;
        }
        // A copy is returned so that a caller writing into the array cannot alter the cached white
        // point.
        return white.clone();
    }
}
