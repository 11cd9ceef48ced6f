/*
 * Tests scans, calibration and cap status on stub instruments of each family through the
 * colorimeter module. Small helpers run a scan, a calibration scan, setCalibration over any number
 * of scan maps, and checkIsCalibrated. Another helper rewrites the stub's scan counts and rereads
 * them over Bluetooth. The calibration window tests walk the lifetime and last-calibration counts
 * across their limits.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.stubs.instrument.Instrument;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.junit.Test;

/** Colorimeter: scans per family, calibration and its rules, cap status, button. */
public class ColorimeterScanTest extends ColorimeterTestBase {
    /**
     * A near-black neutral Lab that cannot pass as a white tile.
     */
    private static final Lab DARK = new Lab(8, 0, 0, Illuminants.D50, Observer.TWO_DEGREE);

    private ReadableMap scan() {
        return call(p -> colorimeter.requestColorScan(map("{}"), p)).map();
    }

    private ReadableMap calibrationScan() {
        return call(colorimeter::requestCalibrationScan).map();
    }

    /**
     * The scan maps are pushed in order; with no arguments the array is empty.
     */
    private Answer calibrate(ReadableMap... scans) {
        WritableArray array = Arguments.createArray();
        for (ReadableMap scan : scans) array.pushMap(scan);
        return call(p -> colorimeter.setCalibration(array, p));
    }

    private boolean isCalibrated() {
        return (Boolean) call(colorimeter::checkIsCalibrated).value;
    }

    /**
     * Sets new counts on the stub, forces a read of the scan-count characteristic, waits until the
     * connected instrument shows the new lifetime count, then checks the calibrated flag.
     */
    private void rereadScanCounts(Instrument instrument, long lifetime, long lastCalibration, boolean calibrated) {
        instrument.setScanCounts(lifetime, lastCalibration);
        VariableColorModule.variable.getConnectionManager().getBluetoothLEService()
                .readCharacteristic(instrument.getDevice(), BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS);
        await(() -> connected().getScanCounts().getLifetimeScanCount() == lifetime);
        assertEquals(calibrated, isCalibrated());
    }

    @Test
    public void tristimulusScansOnlyAfterWhiteCalibration() {
        Instrument instrument = connect(Instrument.COLOR_MUSE, TRISTIMULUS);
        // An uncalibrated tristimulus scan rejects with 9008, and any measurement_mode rejects
        // with 9010.
        assertEquals("9008", call(p -> colorimeter.requestColorScan(map("{}"), p)).code);
        assertEquals("9010", call(p -> colorimeter.requestColorScan(map("{\"measurement_mode\":\"m1\"}"), p)).code);

        // a dark sample taken as the white tile is out of the 0.1 - 2.0 ratio range
        instrument.setColor(DARK);
        assertEquals("9009", calibrate(calibrationScan()).code);
        assertEquals(false, isCalibrated());

        // With the cap closed, the calibration scan counts as a valid white reference.
        instrument.setCap(true);
        assertEquals(null, calibrate(calibrationScan()).code);
        assertEquals(true, isCalibrated());
        instrument.setCap(false);
        instrument.setColor(TEAL);
        ReadableMap scan = scan();
        assertLab(TEAL, scan.getMap("adjusted_lab"), 1.0);
        assertEquals("401", scan.getString("batch"));
    }

    @Test
    public void spectralScanReadsTheColourBack() {
        connect(Instrument.SPECTRO, SPECTRAL);
        ReadableMap scan = scan();
        ReadableArray curve = scan.getArray("curve");
        double[] reflectance = new double[curve.size()];
        for (int i = 0; i < reflectance.length; i++) reflectance[i] = curve.getDouble(i);
        LabColor lab = new SpectralCurve(reflectance, scan.getInt("start"), scan.getInt("step")).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        assertEquals(0, TEAL.compare(ColorDelta.Types.DeltaE2000, lab), 1.0);
        assertTrue(scan.getArray("batched_labs").size() > 0);
        // The stub connects with a lifetime count of 120, so one scan reports 121.
        assertEquals(121, scan.getDouble("scan_count"), 0);
        assertEquals("9010", call(p -> colorimeter.requestColorScan(map("{\"measurement_mode\":\"m1\"}"), p)).code);
        // The mode is rejected in either case.
        assertEquals("9010", call(p -> colorimeter.requestColorScan(map("{\"measurement_mode\":\"M1\"}"), p)).code);
    }

    @Test
    public void spectralCalibrationChecksEachTile() {
        Instrument instrument = connect(Instrument.SPECTRO, SPECTRAL);
        ReadableMap sample = calibrationScan();
        instrument.setTile("white");
        ReadableMap white = calibrationScan();
        instrument.setTile("green");
        ReadableMap green = calibrationScan();
        instrument.setTile("blue");
        ReadableMap blue = calibrationScan();

        // Tiles must come in the order white, green, blue: a wrong first tile gives 9009, a wrong
        // second 9011, and a wrong third 9012.
        assertEquals("9009", calibrate(sample, green, blue).code);
        assertEquals("9011", calibrate(white, blue, blue).code);
        assertEquals("9012", calibrate(white, green, green).code);
        assertEquals(null, calibrate(white, green, blue).code);
        assertEquals(true, isCalibrated());
        ReadableMap info = call(colorimeter::getDeviceInfo).map();
        // A successful calibration records the current scan count as the count at last
        // calibration.
        assertEquals(info.getDouble("scan_count"), info.getDouble("last_cal_scan_count"), 0);
    }

    @Test
    public void spectroStaysCalibratedForAThousandScans() {
        Instrument instrument = Instrument.install(Instrument.SPECTRO, SPECTRAL, TEAL);
        // 1099 − 100 = 999 scans since calibration; after one scan it is 1000 and the instrument
        // is still calibrated, after a second it is 1001 and calibration is lost.
        instrument.setScanCounts(1099, 100);
        connect(instrument);
        assertEquals(true, isCalibrated());
        scan();
        assertEquals(true, isCalibrated());
        scan();
        assertEquals(false, isCalibrated());
    }

    @Test
    public void colorMuse2StaysCalibratedForFiftyScansAfterItsOwnCalibration() {
        Instrument instrument = Instrument.install(Instrument.COLOR_MUSE_2, SPECTRAL, TEAL);
        instrument.setScanCounts(150, 140);
        connect(instrument);
        // At connect the stored counts alone, 10 scans apart, do not make it calibrated.
        assertEquals(false, isCalibrated());
        instrument.setCap(true);
        assertEquals(null, calibrate(calibrationScan()).code);
        assertEquals(true, isCalibrated());
        // 200 − 150 = 50 scans is still calibrated, and 201 − 150 = 51 is not.
        rereadScanCounts(instrument, 200, 150, true);
        rereadScanCounts(instrument, 201, 150, false);
    }

    @Test
    public void scanErrorsAndLostLinkRejectTheRequest() {
        Instrument instrument = connect(Instrument.SPECTRO, SPECTRAL);
        instrument.failNextScan();
        // A failed scan rejects only that request, and the next scan succeeds.
        assertEquals("9016", call(p -> colorimeter.requestColorScan(map("{}"), p)).code);
        assertNotNull(scan());

        instrument.dropConnection();
        event("didPeripheralDisconnect", 1);
        assertEquals("9900", call(p -> colorimeter.requestColorScan(map("{}"), p)).code);
        // After the link drops, even a calibration with no scans rejects with 9900.
        assertEquals("9900", calibrate().code);
    }

    @Test
    public void capStatusComparesWithTheCalibrationReference() {
        Instrument instrument = connect(Instrument.SPECTRO, SPECTRAL);
        instrument.setCap(true);
        assertEquals(null, calibrate(calibrationScan()).code);
        // the reference reading arrives after setCalibration resolved
        settle();
        // With the reference taken under a closed cap, a closed cap reads closed and an open one
        // reads open.
        assertEquals("closed", call(colorimeter::requestCapStatus).map().getString("status"));
        instrument.setCap(false);
        assertEquals("open", call(colorimeter::requestCapStatus).map().getString("status"));
    }

    @Test
    public void capStatusAskedAsCalibrationResolvesWaitsForItsReference() {
        Instrument instrument = connect(Instrument.SPECTRO, SPECTRAL);
        instrument.setCap(true);
        WritableArray scans = Arguments.createArray();
        scans.pushMap(calibrationScan());
        Answer status = new Answer();
        colorimeter.setCalibration(scans, new Answer() {
            @Override
            public void resolve(Object value) {
                // requestCapStatus is called from inside the resolve of setCalibration, and it
                // must still answer closed.
                colorimeter.requestCapStatus(status);
            }
        });
        await(() -> status.done);
        assertEquals("closed", status.map().getString("status"));
    }

    @Test
    public void aResultWithNoRequestWaitingIsDropped() {
        // a second request replaces the first one's listeners, so the second result finds none
        for (int type : new int[]{Instrument.SPECTRO, Instrument.SPECTRO_PRINT}) {
            connect(type, SPECTRAL);
            // The first request's Answer is discarded, and the test waits until both scans count
            // (120 + 2 = 122), then settles so the late result is handled before the disconnect.
            colorimeter.requestColorScan(map("{}"), new Answer());
            call(p -> colorimeter.requestColorScan(map("{}"), p));
            await(() -> connected().getScanCounts().getLifetimeScanCount() == 122);
            settle();
            call(colorimeter::disconnect);
        }
    }

    @Test
    public void buttonPressReachesJavaScript() {
        Instrument instrument = connect(Instrument.COLOR_MUSE_PRO, SPECTRAL);
        instrument.pressButton();
        ReadableMap press = event("didPressButton", 1);
        assertEquals(SPECTRAL, press.getString("serial"));
        // The button event carries the serial and the firmware version prefixed with "v".
        assertEquals("v2.1.0", press.getString("firmware_version"));
    }
}
