/*
 * Checks that ColorScan.calculate, given only a scan's raw values plus its batch and model,
 * rebuilds a scan whose colour matches the sample. Each test first connects a stub instrument so
 * that its device data is stored, then takes a scan through the colorimeter and recomputes it.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.stubs.instrument.Instrument;

import org.junit.Test;

/** ColorScan.calculate recomputes a scan from its raw values with the device data a connect stored. */
public class ColorScanCalculateTest extends ColorimeterTestBase {

    /**
     * Copies raw_color into a double array, puts whichever of the success or error callbacks fires
     * into one slot, and waits until it is filled; if an error arrived instead of a ColorScan, the
     * assertion message shows its text.
     */
    private static ColorScan calculate(ReadableMap scan) {
        ReadableArray raw = scan.getArray("raw_color");
        double[] values = new double[raw.size()];
        for (int i = 0; i < values.length; i++) values[i] = raw.getDouble(i);
        Object[] out = new Object[1];
        ColorScan.calculate(scan.getString("batch"), scan.getString("model"), values, s -> out[0] = s, e -> out[0] = e);
        await(() -> out[0] != null);
        assertTrue(String.valueOf(out[0]), out[0] instanceof ColorScan);
        return (ColorScan) out[0];
    }

    @Test
    public void tristimulusScanIsRecomputedFromItsRawValues() {
        connect(Instrument.COLOR_MUSE, TRISTIMULUS);
        ColorScan scan = calculate(call(colorimeter::requestCalibrationScan).map());
        // The recomputed adjusted Lab must lie within a DeltaE2000 of 0.5 from the sample colour.
        assertEquals(0, TEAL.compare(ColorDelta.Types.DeltaE2000, scan.getAdjustedLabColor(Illuminants.D50, Observer.TWO_DEGREE)), 0.5);
    }

    @Test
    public void spectralScanIsRecomputedFromItsSenseValues() {
        connect(Instrument.SPECTRO, SPECTRAL);
        ColorScan scan = calculate(call(p -> colorimeter.requestColorScan(map("{}"), p)).map());
        // A spectral scan is checked through its reflectance curve, converted to Lab under D50 and
        // the 2° observer.
        assertEquals(0, TEAL.compare(ColorDelta.Types.DeltaE2000, scan.getSpectralCurve().toLab(Illuminants.D50, Observer.TWO_DEGREE)), 0.5);
    }
}
