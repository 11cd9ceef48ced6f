/*
 * Turns scan maps into JSON with Gson, creates a ColorScan, writes it back through toMap and
 * creates it again, asserting that both scans give the same colours. The spectral case derives its
 * Labs from the curve and puts its own batch first. The tristimulus case takes Labs per observer,
 * matches batched entries by illuminant and observer, and keeps gloss. It also checks hex and ARGB
 * output for known colours.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ColorScanCreateTest {
    private static final Gson GSON = new Gson();

    private static double[] reflectance() {
        // 31 values rising linearly from 0.05 to 0.85 (i = 30 gives 0.05 + 0.8); with start 400
        // and step 10 they span 400 to 700 nm.
        double[] curve = new double[31];
        for (int i = 0; i < curve.length; i++) {
            curve[i] = 0.05 + 0.8 * i / 30.0;
        }
        return curve;
    }

    /** A spectral scan is read, written by its own toMap, and read back to the same colors. */
    @Test
    public void spectralScanMapRoundTrips() {
        Lab other = new Lab(40, 10, -5, Illuminants.D65, Observer.TWO_DEGREE);
        Map<String, Object> input = new HashMap<>();
        input.put("serial", "1234567");
        input.put("model", "11.0");
        input.put("batch", "b1");
        input.put("start", 400);
        input.put("step", 10);
        input.put("curve", reflectance());
        input.put("raw_color", new double[]{0.1, 0.2, 0.3});
        // Two stored entries, b2 and b1; b1 is also the scan's own batch.
        input.put("batched_labs", List.of(new BLC("b2", other).toMap(), new BLC("b1", other).toMap()));

        ColorScan scan = ColorScan.create(GSON.toJson(input));
        ColorScan again = ColorScan.create(GSON.toJson(scan.toMap()));

        // Computed straight from the same curve, so the scan must derive its D65, 10° Lab from the
        // curve, both before and after the round trip.
        LabColor expected = new SpectralCurve(reflectance(), 400, 10).toLab(Illuminants.D65, Observer.TEN_DEGREE);
        for (ColorScan s : Arrays.asList(scan, again)) {
            assertEquals(expected.toMap(), s.getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE).toMap());
            // With no arguments the adjusted Lab comes out under D50.
            assertEquals(Illuminants.D50, s.getAdjustedLabColor().getIlluminant());
            List<BatchedLabColor> batched = s.getBatchedLabColors(Illuminants.D65, Observer.TWO_DEGREE);
            // own batch from the curve first; the stored entry for the own batch is dropped
            assertEquals(2, batched.size());
            assertEquals("b1", batched.get(0).getBatch());
            assertEquals("b2", batched.get(1).getBatch());
            // The entry stored under D65 comes back unchanged.
            assertEquals(other.toMap(), batched.get(1).toLab(Illuminants.D65).toMap());
            // The scan's hex is the hex of its default, D50 adjusted Lab.
            assertEquals(s.getAdjustedLabColor().toHex(), s.toHex());
        }
    }

    /** A tristimulus scan: Labs given per observer, batched entries filtered by both names, its map read back. */
    @Test
    public void tristimulusScanMapGivesItsLabs() {
        Lab two = new Lab(61.2, -12.4, 30.5, Illuminants.D50, Observer.TWO_DEGREE);
        Lab ten = new Lab(61.0, -13.1, 31.2, Illuminants.D50, Observer.TEN_DEGREE);
        Map<String, Object> input = new HashMap<>();
        input.put("serial", "7654321");
        input.put("batch", "3");
        input.put("raw_color", new double[]{0.4, 0.5, 0.6});
        input.put("adjusted_lab", two.toMap());
        input.put("adjusted_lab_10_degree", ten.toMap());
        List<Map<String, Object>> batched = new ArrayList<>();
        batched.add(new BLC("95", two).toMap());
        batched.add(new BLC("96", ten).toMap());
        input.put("batched_labs", batched);
        // getGloss reads back the 60 passed as the third argument.
        input.put("gloss", new GlossMeasurement(new float[]{0.2f, 0.3f}, new double[]{1.5, 0.5}, 60).toMap());

        ColorScan scan = ColorScan.create(GSON.toJson(input));
        // its own map reads back to the same batched entries and gloss
        ColorScan again = ColorScan.create(GSON.toJson(scan.toMap()));
        // Only the first entry under D50, 2° is compared across the round trip.
        assertEquals(scan.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).getBatch(),
                again.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).getBatch());
        assertEquals(two, again.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).toLab(Illuminants.D50));
        assertEquals(60, again.getGloss().getGloss(), 0);

        // A scan created without a curve has none.
        assertNull(scan.getSpectralCurve());
        assertEquals(two, scan.getAdjustedLabColor());
        // For 10° the scan starts from the 10° Lab and converts it to D65.
        assertEquals(ten.toLab(Illuminants.D65), scan.getAdjustedLabColor(Illuminants.D65, Observer.TEN_DEGREE));
        List<BatchedLabColor> d50Two = scan.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
        assertEquals(1, d50Two.size());
        assertEquals("95", d50Two.get(0).getBatch());
        assertEquals(two, d50Two.get(0).toLab(Illuminants.D50));
        // Both entries are D50 and none is converted, so asking for D65 finds nothing.
        assertTrue(scan.getBatchedLabColors(Illuminants.D65, Observer.TWO_DEGREE).isEmpty());
        assertEquals(two.toColor(), scan.toColor());
        // sRGB of a mid grey and of the sRGB red primary
        assertEquals("#777777", new Lab(50, 0, 0, Illuminants.D50, Observer.TWO_DEGREE).toHex());
        // Opaque pure red in ARGB.
        assertEquals(0xFFFF0000, new Lab(53.2408, 80.0925, 67.2032, Illuminants.D65, Observer.TWO_DEGREE).toColor());
    }
}
