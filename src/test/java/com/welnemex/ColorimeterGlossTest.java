package com.welnemex;

import static org.junit.Assert.assertEquals;

import com.welnemex.stubs.instrument.Instrument;

import org.junit.Test;

/** A spectral scan carries the gloss of the sample where the device data has a gloss space. */
public class ColorimeterGlossTest extends ColorimeterTestBase {

    @Test
    public void spectralScanReadsTheGlossBack() {
        Instrument instrument = connect(Instrument.SPECTRO, SPECTRAL);
        // The stub reports gloss 60, which must come back within 1e-3.
        instrument.setGloss(60);
        double gloss = call(p -> colorimeter.requestColorScan(map("{}"), p)).map().getMap("gloss").getDouble("gloss");
        assertEquals(60, gloss, 1e-3);
    }
}
