/*
 * Robolectric tests that drive the colorimeter module against stub instruments and check what
 * reaches JavaScript: connection info maps, and state-change, discovery, connect, disconnect and
 * error events with their codes, as well as records stored in the device Realm. Events are read by
 * name and position with event and count, so each test reads events cumulatively from its own
 * start. Two private helpers read a stored device record and capture a Callback's first argument.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.stubs.instrument.Instrument;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** Colorimeter: discovery, low-power search, connect per family, device info, disconnect, settings;
 * device data stored on connect, a failed download reaches JS as its error code. */
public class ColorimeterConnectTest extends ColorimeterTestBase {

    /**
     * Looks up the first device record with the given serial; copyFromRealm detaches it so it
     * stays readable after try-with-resources closes the Realm, and null means no record was
     * stored.
     */
    private static ChromaModuleInfo stored(String serial) {
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            ChromaModuleInfo info = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
            return info == null ? null : realm.copyFromRealm(info);
        }
    }

    @Test
    public void connectsSpectralInstrumentWithProgressAndDeviceInfo() {
        Instrument instrument = Instrument.install(Instrument.SPECTRO, SPECTRAL, TEAL);
        ReadableMap info = connect(instrument);
        assertEquals(SPECTRAL, info.getString("serial"));
        assertEquals(instrument.getAddress(), info.getString("peripheral_id"));
        assertEquals("11.0", info.getString("model"));
        assertEquals("2.1.0", info.getString("firmware_version"));
        assertEquals("1101", info.getString("batch"));
        assertNotNull(info.getMap("device_info"));
        assertEquals(120, info.getDouble("scan_count"), 0);
        assertEquals(100, info.getDouble("last_cal_scan_count"), 0);
        assertEquals(87, info.getInt("battery_level"));
        assertEquals(3.95, info.getDouble("battery_voltage"), 1e-6);
        assertFalse(info.getBoolean("is_charging"));
        // Connecting must also persist the device data, including a non-zero first correction
        // factor.
        ChromaModuleInfo data = stored(SPECTRAL);
        assertEquals("11.0", data.getModel());
        assertTrue(data.copyCorrectionFactor()[0] != 0);

        // ready comes as state 5 (device data download) -> 6
        ReadableMap ready = event("connectionDidChangeState", (int) count("connectionDidChangeState"));
        assertEquals(5, ready.getInt("previous_state"));
        assertEquals(6, ready.getInt("current_state"));
    }

    @Test
    public void unknownSerialReachesJavaScriptAsItsError() {
        // Each failed connect adds one didError, so the three errors are read at positions 1, 2
        // and 3.
        colorimeter.connectTo(Instrument.install(Instrument.COLOR_MUSE, "4999999", TEAL).getAddress(), false);
        assertEquals("9009", event("didError", 1).getString("code"));
        colorimeter.connectTo(Instrument.install(Instrument.SPECTRO, "1199999", TEAL).getAddress(), false);
        // 9021 is the code of ZipFileException.MISSING_CONTENT, so the failed download's own code
        // reaches JavaScript unchanged.
        assertEquals("9021", event("didError", 2).getString("code"));
        // device data the record cannot be built from
        colorimeter.connectTo(Instrument.install(Instrument.COLOR_MUSE, "4012346", TEAL).getAddress(), false);
        assertEquals("9009", event("didError", 3).getString("code"));
        // None of the three attempts may report a connected peripheral.
        assertEquals(0, count("didPeripheralConnect"));
    }

    @Test
    public void stateFiveProgressIsForwardedInStepsOfTen() {
        // In state 5, a value of 13 is not forwarded, but 20 is, as calibrationFetchProgress.
        colorimeter.onStateChange(5, 5, 13);
        assertEquals(0, count("connectionDidChangeState"));
        colorimeter.onStateChange(5, 5, 20);
        assertEquals(20, event("connectionDidChangeState", 1).getInt("calibrationFetchProgress"));
        // In state 2, the value is forwarded as discoveredCount, and 3 passes.
        colorimeter.onStateChange(2, 2, 3);
        assertEquals(3, event("connectionDidChangeState", 2).getInt("discoveredCount"));
    }

    @Test
    public void connectsTristimulusInstrumentAndStoresItsDeviceData() {
        connect(Instrument.COLOR_MUSE, TRISTIMULUS);
        ReadableMap info = call(colorimeter::getDeviceInfo).map();
        assertEquals("4.0", info.getString("model"));
        assertEquals("401", info.getString("batch"));
        // A tristimulus instrument's info has no scan_count key.
        assertFalse(info.hasKey("scan_count"));
        assertEquals("401", stored(TRISTIMULUS).getBatch());
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            // Connecting a tristimulus instrument also stores an Alignment row whose sourceBatch
            // is the instrument's batch.
            assertNotNull(realm.where(com.welnemex.bluetooth.Alignment.class).equalTo("sourceBatch", "401").findFirst());
        }
    }

    @Test
    public void eachFamilyGetsItsInstrument() {
        connect(Instrument.COLOR_MUSE_PRO, SPECTRAL);
        assertEquals("12.0", call(colorimeter::getDeviceInfo).map().getString("model"));
        assertTrue(connected().getClass().getSimpleName().equals("ColorMuseProColorInstrument"));
        // Each family is disconnected before the next one connects, so connected() always refers
        // to the newest instrument.
        call(colorimeter::disconnect);

        connect(Instrument.COLOR_MUSE_2, SPECTRAL);
        assertEquals("ColorMuseGen2ColorInstrument", connected().getClass().getSimpleName());
        call(colorimeter::disconnect);

        // SpectroPrint reports ready; its scans end in INCOMPATIBLE_MODE
        connect(Instrument.SPECTRO_PRINT, SPECTRAL);
        assertEquals("13.0", connected().getModel());
        assertEquals(120, call(colorimeter::getDeviceInfo).map().getDouble("scan_count"), 0);
        assertEquals("9010", call(p -> colorimeter.requestColorScan(map("{}"), p)).code);
    }

    @Test
    public void discoversInstrumentsSortedBySignal() {
        Instrument strong = Instrument.install(Instrument.SPECTRO, SPECTRAL, TEAL);
        Instrument.install(Instrument.COLOR_MUSE, TRISTIMULUS, TEAL);
        colorimeter.discoverPeripherals(map("{\"devices\":[\"spectro\",\"muse\"]}"));
        // The second discovery event carries both instruments, and the one named strong must come
        // first.
        ReadableArray devices = event("didDiscoverPeripheral", 2).getArray("devices");
        assertEquals(2, devices.size());
        assertEquals(strong.getAddress(), devices.getMap(0).getString("peripheral_id"));
        assertEquals("spectro", devices.getMap(0).getString("deviceModel"));
        assertEquals(SPECTRAL, devices.getMap(0).getString("serial"));
        assertEquals("muse", devices.getMap(1).getString("deviceModel"));

        colorimeter.discoverPeripherals(map("{\"devices\":[]}"));
        // An empty device list while a discovery is running raises 8996; after stopDiscovery the
        // same call adds no new error.
        assertEquals("8996", event("didError", 1).getString("code"));
        colorimeter.stopDiscovery();
        colorimeter.discoverPeripherals(map("{\"devices\":[]}"));
        assertEquals(1, count("didError"));
    }

    @Test
    public void discoveryStartsAfterAMissingScanPermissionAndAfterADirectConnect() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        colorimeter.discoverPeripherals(map("{\"devices\":[\"muse\"]}"));
        // Without the scan permission, discovery fails with 8992; once the permission is granted,
        // the same request raises no further error.
        assertEquals("8992", event("didError", 1).getString("code"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Instrument instrument = Instrument.install(Instrument.COLOR_MUSE, TRISTIMULUS, TEAL);
        colorimeter.discoverPeripherals(map("{\"devices\":[\"muse\"]}"));
        assertEquals(1, count("didError"));
        assertEquals(TRISTIMULUS, event("didDiscoverPeripheral", 1).getArray("devices").getMap(0).getString("serial"));
        colorimeter.stopDiscovery();

        // the direct connect's own scan ends when it finds the device
        connect(instrument);
        Instrument.install(Instrument.SPECTRO, SPECTRAL, TEAL);
        // before marks how many discovery events already exist, so position before + 1 is the
        // first event of the new discovery.
        long before = count("didDiscoverPeripheral");
        colorimeter.discoverPeripherals(map("{\"devices\":[\"spectro\"]}"));
        assertEquals(1, count("didError"));
        assertTrue(event("didDiscoverPeripheral", (int) before + 1).getArray("devices").size() > 0);
    }

    @Test
    public void lowPowerSearchConnectsToTheAddressAndHaltStopsIt() {
        Instrument instrument = Instrument.install(Instrument.COLOR_MUSE, TRISTIMULUS, TEAL);
        // A low_power_scan with a peripheral_id connects straight to that address, reporting one
        // discovered device before the connect event.
        colorimeter.discoverPeripherals(map("{\"low_power_scan\":{\"peripheral_id\":\"" + instrument.getAddress() + "\"}}"));
        assertEquals(1, event("connectionDidChangeState", 1).getInt("discoveredCount"));
        assertEquals(TRISTIMULUS, event("didPeripheralConnect", 1).getString("serial"));
        call(colorimeter::disconnect);

        // the next instrument installed gets this address; once halted, its advertisement is not acted on
        colorimeter.discoverPeripherals(map("{\"low_power_scan\":{\"peripheral_id\":\"C0:4E:30:02:00:01\"}}"));
        // haltConnect is called before the matching instrument exists; idle then runs pending work
        // to show that nothing connects.
        colorimeter.haltConnect();
        Instrument late = Instrument.install(Instrument.SPECTRO, SPECTRAL, TEAL);
        assertEquals("C0:4E:30:02:00:01", late.getAddress());
        idle();
        assertNull(connected());
        // haltConnect also stops a connection that has not reached ready
        colorimeter.connectTo(late.getAddress(), false);
        colorimeter.haltConnect();
        settle();
        assertNull(connected());
        // Only the first low-power connect ever reached didPeripheralConnect.
        assertEquals(1, count("didPeripheralConnect"));
    }

    @Test
    public void disconnectAndRemoteDropClearTheConnectedPeripheral() {
        Instrument instrument = connect(Instrument.COLOR_MUSE, TRISTIMULUS);
        assertEquals(true, callback(colorimeter::isConnected));
        colorimeter.setKeepAlive(true);
        // Even with keep-alive set, a local disconnect clears the peripheral without a
        // didPeripheralDisconnect event, and later info requests reject with 9900.
        call(colorimeter::disconnect);
        assertNull(connected());
        assertEquals(false, callback(colorimeter::isConnected));
        assertEquals(0, count("didPeripheralDisconnect"));
        assertEquals("9900", call(colorimeter::getDeviceInfo).code);

        connect(instrument);
        // The controller is fetched before the drop, because after the drop connected() is null.
        BlueGeckoController controller = VariableColorModule.variable.getConnectionManager().getBluetoothLEService()
                .getBleDevice(instrument.getDevice());
        instrument.dropConnection();
        ReadableMap dropped = event("didPeripheralDisconnect", 1);
        assertEquals(instrument.getAddress(), dropped.getString("peripheral_id"));
        assertEquals(TRISTIMULUS, dropped.getString("serial"));
        assertNull(connected());
        // a blocking read on the lost link answers null at once, not after its timeout
        long start = System.nanoTime();
        assertNull(controller.get(BluetoothLeService.Characteristics.SERIAL, 30_000));
        // The read is given a 30_000 timeout but must return in under five seconds (5_000_000_000
        // ns).
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
    }

    /** Android 12 and later: with scan but not connect permission a device's name is the fallback, not a SecurityException. */
    @Test
    public void deviceNameWithoutConnectPermissionIsTheFallback() {
        Instrument instrument = Instrument.install(Instrument.SPECTRO, SPECTRAL, TEAL);
        // The shadow device throws SecurityException on name access, and the connect permission is
        // denied, so getDeviceName must fall back to "UNKNOWN".
        shadowOf(instrument.getDevice()).setShouldThrowSecurityExceptions(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothLeService service = VariableColorModule.variable.getConnectionManager().getBluetoothLEService();
        assertEquals("UNKNOWN", service.getDeviceName(instrument.getDevice()));
    }

    @Test
    public void locationAndBluetoothRequestsGoThroughSettingsIntents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.setCurrentActivity(activity);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, requestLocationON still opens the location settings screen, and it
        // resolves true only after the window loses and then regains focus.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Answer locationOn = new Answer();
        colorimeter.requestLocationON(locationOn);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        context.onWindowFocusChange(false);
        context.onWindowFocusChange(true);
        assertEquals(true, locationOn.value);

        // An adapter that is already enabled resolves "enabled" without showing any screen.
        assertEquals("enabled", call(colorimeter::enableBluetooth).value);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Answer enable = new Answer();
        colorimeter.enableBluetooth(enable);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Cancelling the enable request, delivered under request code 1000, rejects the call with
        // 8001.
        context.onActivityResult(activity, 1000, Activity.RESULT_CANCELED, null);
        assertEquals("8001", enable.code);
        // without the connect permission it is requested and the call rejects
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Answer denied = new Answer();
        colorimeter.enableBluetooth(denied);
        assertEquals("8992", denied.code);
    }

    /**
     * Passes a Callback that stores its first argument; the result is null if the method has not
     * called back by the time it returns.
     */
    private static Object callback(java.util.function.Consumer<com.facebook.react.bridge.Callback> method) {
        Object[] result = new Object[1];
        method.accept(args -> result[0] = args[0]);
        return result[0];
    }
}
