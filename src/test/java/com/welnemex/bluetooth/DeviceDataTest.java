package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;
import com.welnemex.error.VariableException;
import com.welnemex.stubs.server.ServerStandIn;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.Matrix;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/** Issue 6: device data download and storage, its failures, and ColorScan.calculate over the stored data. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    private static ServerStandIn server;
    private static int subscription = 500;
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start(new File("example/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void startSdk() throws Exception {
        com.welnemex.Configuration config = new com.welnemex.Configuration.Builder(RuntimeEnvironment.getApplication())
                .setSessionToken("s").setDeviceApiKey("k").setPlatformKey("p").setSubscriptionID(++subscription).create();
        com.welnemex.Variable.initialize(config, results::add, results::add);
        awaitResults(1);
        results.clear();
    }

    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 2000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }

    private static ChromaModuleInfo stored(String serial) {
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo info = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
            return info == null ? null : realm.copyFromRealm(info);
        }
    }

    @Test
    public void unknownSerialReachesTheErrorListenerAsItsVariableException() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        DeviceConnectionListener never = new DeviceConnectionListener() {
            @Override public void onStateChange(int previous, int current, Object value) { }
            @Override public void onDeviceReady(ColorInstrument instrument) { results.add(instrument); }
        };
        new TristimulusColorInstrument(device, null).init("4999999", never, results::add);
        new SpectroColorInstrument(device, null).init("1199999", never, results::add);
        awaitResults(2);
        int[] codes = results.stream().mapToInt(e -> ((VariableException) e).getCode()).sorted().toArray();
        // 9009: no device data for the serial; 9021: the spectro-info zip is missing (ZipFileException.MISSING_CONTENT).
        assertArrayEquals(new int[]{9009, 9021}, codes);
    }

    @Test
    public void tristimulusDataIsStoredAndAScanIsRecomputedFromIt() throws Exception {
        ColorScanUtility.getChromaModuleInfo("4012345").get(20, TimeUnit.SECONDS);
        ChromaModuleInfo info = stored("4012345");
        assertEquals("401", info.getBatch());
        assertEquals(8766.0, info.getFactoryWhitePoint().get(0), 0);
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            assertNotNull(realm.where(Alignment.class).equalTo("sourceBatch", "401").findFirst());
        }
        // The instrument reads 100 x XYZ under its module light (0.974, 1, 1.082); see contracts.md.
        double[] xyzD65 = {30, 25, 40};
        double[][] m = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
        double[] src = Matrix.multiply(m, new double[]{0.95047, 1.0, 1.08883});
        double[] dst = Matrix.multiply(m, new double[]{0.974, 1.0, 1.082});
        double[] cone = Matrix.multiply(m, xyzD65);
        double[] raw = Matrix.multiply(Matrix.invert(Matrix.copy(m, 3, 3)),
                new double[]{100 * cone[0] * dst[0] / src[0], 100 * cone[1] * dst[1] / src[1], 100 * cone[2] * dst[2] / src[2]});
        ColorScan.calculate("401", "4.0", raw, results::add, results::add);
        awaitResults(1);
        ColorScan scan = (ColorScan) results.get(0);
        double dE = new XYZ(xyzD65, Illuminants.D65, Observer.TWO_DEGREE).toLab().toLab(Illuminants.D50)
                .compare(ColorDelta.Types.DeltaE2000, scan.getAdjustedLabColor(Illuminants.D50, Observer.TWO_DEGREE));
        assertTrue("dE " + dE, dE < 0.5);
    }

    @Test
    public void spectroInfoIsStoredAndTheFieldCalibrationCorrectsScans() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        ChromaModuleInfo info = ColorScanUtility.downloadSpectroInfoAsync(context, "1112345", progress::add)
                .get(20, TimeUnit.SECONDS);
        assertEquals("1101", info.getBatch());
        assertEquals(ChromaModuleInfo.DATA_SIZE, stored("1112345").realmGet$a().length);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.toString(), progress.stream().mapToInt(Integer::intValue).max().getAsInt() >= 99);

        // Scan counts: nothing stored yet, so the device's field calibration must be read.
        byte[] counts = ByteBuffer.allocate(8).putInt(120).putInt(100).array();
        assertTrue(SpectroInfo.storeSpectroScanCounts(info, new SpectroScanCountEvent(null, counts), counts));

        // The device's white tile reads 95% of the reference white; it reports its field calibration in counts.
        JsonObject json = SpectroInfo.parseSpectroInfo(info);
        float[] white = SpectroInfo.requireNativeOutputSpace(json).parseVerificationF("white");
        float[] green = SpectroInfo.requireNativeOutputSpace(json).parseVerificationF("green");
        float[] senseCounts = new float[white.length];
        double[] greenRead = new double[green.length];
        for (int i = 0; i < white.length; i++) {
            senseCounts[i] = Math.round((0.95 * white[i] - 0.2) * 65535);
            greenRead[i] = 0.95 * green[i];
        }
        SpectroInfo.storeSpectroCalibrationSense(info, json, senseCounts);
        assertEquals(1 / 0.95, stored("1112345").copyCorrectionFactor()[0], 1e-3);
        assertEquals(senseCounts[3], stored("1112345").copyFieldCalibrationSenseValues()[3], 0);
        // Same counts and a stored factor: no new read; a newer calibration count: read again.
        assertFalse(SpectroInfo.storeSpectroScanCounts(info, new SpectroScanCountEvent(null, counts), counts));
        byte[] recalibrated = ByteBuffer.allocate(8).putInt(130).putInt(125).array();
        assertTrue(SpectroInfo.storeSpectroScanCounts(info, new SpectroScanCountEvent(null, recalibrated), recalibrated));

        ColorScan.calculate("1101", "11.0", greenRead, results::add, results::add);
        awaitResults(1);
        ColorScan scan = (ColorScan) results.get(0);
        double dE = SpectroInfo.requireNativeOutputSpace(json).parseVerificationCurve("green").toLab(Illuminants.D65, Observer.TEN_DEGREE)
                .compare(ColorDelta.Types.DeltaE2000, scan.getSpectralCurve().toLab(Illuminants.D65, Observer.TEN_DEGREE));
        assertTrue("dE " + dE, dE < 0.1);
    }
}
