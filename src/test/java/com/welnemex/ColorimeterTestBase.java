/*
 * Starts the SDK before each Colorimeter test in the order the host does. It grants the Bluetooth
 * scan and connect permissions, enables the adapter and resets the instrument registry. It then
 * binds both Bluetooth services to the app and initializes with a new subscription id. Tests
 * connect instruments by address and wait for the next connect event. Teardown disconnects the
 * peripheral the connection manager holds, drains the main looper, unregisters that peripheral
 * from the EventBus and destroys the connection manager service.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.IBinder;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.stubs.instrument.Instrument;
import com.welnemex.stubs.instrument.ShadowInstrumentGatt;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Starts the SDK as the host does (services bound, VariableColor.initialize on the modules MainPackage creates) with the
 * server stand-in, and drives the Colorimeter module against instrument stand-ins.
 */
@Config(shadows = ShadowInstrumentGatt.class)
public abstract class ColorimeterTestBase extends SdkTestBase {
    static final String TRISTIMULUS = "4012345", SPECTRAL = "1112345";
    /**
     * The reading that connect(int, String) installs on every instrument, as a D50, 2° Lab.
     */
    static final Lab TEAL = new Lab(52, -28, -12, Illuminants.D50, Observer.TWO_DEGREE);
    /**
     * Static and pre-incremented in startSdk, so each test in one JVM starts with its own id: 701,
     * then 702, and so on.
     */
    private static int subscription = 700;
    private ServiceController<ConnectionManager> connectionManager;
    protected ColorInstrumentModule colorimeter;

    @Before
    public void startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Instrument.reset();
        // The service is set up and its binder registered, so bindService for this component gets
        // this instance.
        bind(app, BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
        // Only created, and kept in a field so stopSdk can destroy the same service.
        connectionManager = Robolectric.buildService(ConnectionManager.class).create();
        bind(app, ConnectionManager.class, connectionManager.get().onBind(null));
        // The module map is filled by SdkTestBase's @Before, which JUnit runs before this subclass
        // @Before.
        colorimeter = (ColorInstrumentModule) modules.get("Colorimeter");
        assertEquals(true, initialize("{\"device_api_key\":\"k\",\"platform_key\":\"p\",\"session_token\":\"s\","
                + "\"subscription_id\":" + (++subscription) + "}").value);
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
    }

    @After
    public void stopSdk() {
        // Read once before disconnecting, so the same peripheral object is the one unregistered
        // afterwards.
        ColorInstrument connected = connected();
        try {
            if (connected != null) connected.disconnect();
            // Drains the main looper so disconnect callbacks run before the service is destroyed.
            idle();
        } finally {
            // Runs in finally, so the EventBus and the service are cleared even if disconnect or
            // idle throws; isRegistered keeps unregister from running on an object that never
            // registered.
            if (connected != null && EventBus.getDefault().isRegistered(connected)) EventBus.getDefault().unregister(connected);
            connectionManager.destroy();
        }
    }

    /**
     * Waits at least 300 ms of wall time while idling the main looper every pass, for work that
     * raises no event to wait on.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    ColorInstrument connected() {
        return VariableColorModule.variable.getConnectionManager().getConnectedPeripheral();
    }

    ReadableMap connect(Instrument instrument) {
        // Counting earlier events makes the wait target the next connection's event: with one
        // already recorded, it waits for the second and returns its data.
        long before = count("didPeripheralConnect");
        colorimeter.connectTo(instrument.getAddress(), false);
        return event("didPeripheralConnect", (int) before + 1);
    }

    Instrument connect(int type, String serial) {
        Instrument instrument = Instrument.install(type, serial, TEAL);
        connect(instrument);
        return instrument;
    }

    /**
     * Compares only L, a and b within the tolerance; illuminant and observer are not checked.
     */
    static void assertLab(Lab expected, ReadableMap lab, double tolerance) {
        assertEquals(expected.getL(), lab.getDouble("L"), tolerance);
        assertEquals(expected.getA(), lab.getDouble("a"), tolerance);
        assertEquals(expected.getB(), lab.getDouble("b"), tolerance);
    }
}
