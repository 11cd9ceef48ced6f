/*
 * Checks the colour math against fixed numbers. It runs a flat white reflectance curve through
 * every illuminant and observer pair and compares CIEDE2000 on fixed pairs. It also checks that
 * CIE94 and CMC change when the two colours swap, that Lab and XYZ round-trip with illuminant
 * changes, and that D50 references adapt to a module light.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class ColorMathTest {

    /**
     * The message names the component that failed.
     */
    private static void assertLab(double l, double a, double b, LabColor lab, double tolerance) {
        assertEquals("L", l, lab.getL(), tolerance);
        assertEquals("a", a, lab.getA(), tolerance);
        assertEquals("b", b, lab.getB(), tolerance);
    }

    /** Every illuminant and observer, as SpectroColorInstrument loops over them; F* take the 5 nm path. */
    @Test
    public void perfectWhiteIsLab100_0_0UnderEveryIlluminantAndObserver() {
        // 49 samples at 10 nm steps from 340 nm cover 340 to 820 nm.
        double[] white = new double[49];
        Arrays.fill(white, 1.0);
        SpectralCurve curve = new SpectralCurve(white, 340, 10);
        for (Illuminants i : Illuminants.values()) {
            for (Observer o : Observer.values()) {
                LabColor lab = curve.toLab(i, o);
                // this curve stops at 820 nm; the white also holds the 830 nm term
                assertLab(100, 0, 0, lab, 1e-4);
                // toLab keeps the illuminant and observer it was computed under.
                assertEquals(i, lab.getIlluminant());
                assertEquals(o, lab.getObserverAngle());
            }
        }
    }

    /** Pairs and results from Sharma, Wu and Dalal (2005), Table 1. */
    @Test
    public void deltaE2000MatchesPublishedTestPairs() {
        // Each row holds reference L, a, b, then sample L, a, b, then the expected ΔE2000.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {50, 2.5, 0, 56, -27, -3, 31.9030},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082},
        };
        for (double[] p : pairs) {
            Lab reference = new Lab(p[0], p[1], p[2], Illuminants.D50, Observer.TWO_DEGREE);
            Lab sample = new Lab(p[3], p[4], p[5], Illuminants.D50, Observer.TWO_DEGREE);
            // The row is the failure message; 5e-5 fits results given to four decimals.
            assertEquals(Arrays.toString(p), p[6], reference.compare(ColorDelta.Types.DeltaE2000, sample), 5e-5);
        }
    }

    /** The 1994 and CMC weights come from the reference, so swapping the colors changes them. */
    @Test
    public void asymmetricFormulasWeightByTheReference() {
        Lab grey = new Lab(50, 2.5, 0, Illuminants.D50, Observer.TWO_DEGREE);
        Lab green = new Lab(56, -27, -3, Illuminants.D50, Observer.TWO_DEGREE);
        // ΔL 6, Δa −29.5, Δb −3, so √915.25 ≈ 30.25.
        assertEquals(Math.sqrt(36 + 29.5 * 29.5 + 9), grey.compare(ColorDelta.Types.DeltaE_1976, green), 1e-9);
        for (ColorDelta.Types t : new ColorDelta.Types[]{ColorDelta.Types.DeltaE_1994_Textiles,
                ColorDelta.Types.Delta_1994_GraphicArts, ColorDelta.Types.DeltaCMC_1_1, ColorDelta.Types.DeltaCMC_2_1}) {
            // assertThrows around assertEquals passes only when the two directions differ by more
            // than 1e-3.
            assertThrows(AssertionError.class, () -> assertEquals(grey.compare(t, green), green.compare(t, grey), 1e-3));
        }
        // CIE94 graphic arts: ΔL 6, ΔC 24.686, ΔH² = 870.25 + 9 - ΔC², SC = 1.1125, SH = 1.0375
        double dC = 2.5 - Math.hypot(27, 3);
        // 879.25 is Δa² + Δb² = 870.25 + 9, from which ΔC² is subtracted to give ΔH².
        double expected = Math.sqrt(36 + Math.pow(dC / 1.1125, 2) + (879.25 - dC * dC) / Math.pow(1.0375, 2));
        assertEquals(expected, grey.compare(ColorDelta.Types.Delta_1994_GraphicArts, green), 1e-9);
    }

    @Test
    public void labXyzAndIlluminantRoundTrips() {
        Lab lab = new Lab(52.3, 40.1, -20.7, Illuminants.D65, Observer.TEN_DEGREE);
        assertLab(52.3, 40.1, -20.7, lab.toXYZ().toLab(), 1e-9);
        Lab dark = new Lab(3.1, 1.2, -0.8, Illuminants.D50, Observer.TWO_DEGREE);
        // L 3.1 is below 8, so this round trip takes the linear branch of the Lab function rather
        // than the cube root.
        assertLab(3.1, 1.2, -0.8, dark.toXYZ().toLab(), 1e-9);

        LabColor d50 = lab.toLab(Illuminants.D50);
        assertEquals(Illuminants.D50, d50.getIlluminant());
        assertEquals(Observer.TEN_DEGREE, d50.getObserverAngle());
        // At least one component moves by more than 0.05, so the change of illuminant is more than
        // a relabel.
        assertThrows(AssertionError.class, () -> assertLab(52.3, 40.1, -20.7, d50, 0.05));
        assertLab(52.3, 40.1, -20.7, d50.toLab(Illuminants.D65), 1e-9);

        // chroma readings adapt D50 references to the module light
        double[] light = {0.98, 1.0, 0.93};
        // The first row is the D50 white; with a count of 1 only that row is converted, and white
        // has to map exactly onto the light.
        double[][] out = XYZ.d50XYZ2CustomIlluminant(new double[][]{{0.96422, 1.0, 0.82521}, {1, 1, 1}}, 1, light);
        assertEquals(1, out.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(light[i], out[0][i], 1e-12);
        }
    }
}
