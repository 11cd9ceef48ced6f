package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.spectro.MainPackage;
import com.welnemex.stubs.instrument.Instrument;
import com.welnemex.stubs.instrument.ShadowInstrumentGatt;
import com.welnemex.stubs.server.ServerStandIn;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the SDK as the host does (services bound, VariableColor.initialize on the modules MainPackage creates) with the
 * server stand-in, and drives the Colorimeter module against instrument stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstrumentGatt.class)
public abstract class ColorimeterTestBase {
    static final String TRISTIMULUS = "4012345", SPECTRAL = "1112345";
    static final Lab TEAL = new Lab(52, -28, -12, Illuminants.D50, Observer.TWO_DEGREE);
    private static ServerStandIn server;
    private static int subscription = 700;
    private ServiceController<ConnectionManager> connectionManager;
    protected ColorInstrumentModule colorimeter;
    protected ReactApplicationContext context;
    protected final List<Object[]> events = new CopyOnWriteArrayList<>();

    static class Answer implements Promise {
        volatile Object value;
        volatile String code;
        volatile boolean done;

        @Override public void resolve(Object value) { this.value = value; done = true; }
        @Override public void reject(String code, String message) { this.code = code; done = true; }
        @Override public void reject(Throwable throwable) { this.code = String.valueOf(throwable); done = true; }

        ReadableMap map() {
            assertTrue("rejected " + code, code == null);
            return (ReadableMap) value;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start(new File("example/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Instrument.reset();
        bind(app, BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
        connectionManager = Robolectric.buildService(ConnectionManager.class).create();
        bind(app, ConnectionManager.class, connectionManager.get().onBind(null));
        context = new ReactApplicationContext(app);
        context.addDeviceEventListener((name, data) -> events.add(new Object[]{name, data}));
        Answer init = new Answer();
        for (NativeModule module : new MainPackage().createNativeModules(context)) {
            if (module instanceof ColorInstrumentModule) colorimeter = (ColorInstrumentModule) module;
            if (module instanceof VariableColorModule) ((VariableColorModule) module).initialize(map("{\"device_api_key\":\"k\","
                    + "\"platform_key\":\"p\",\"session_token\":\"s\",\"subscription_id\":" + (++subscription) + "}"), init);
        }
        await(() -> init.done);
        assertEquals(true, init.value);
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
    }

    @After
    public void stopSdk() {
        ColorInstrument connected = connected();
        try {
            if (connected != null) connected.disconnect();
            idle();
        } finally {
            if (connected != null && EventBus.getDefault().isRegistered(connected)) EventBus.getDefault().unregister(connected);
            connectionManager.destroy();
        }
    }

    static ReadableMap map(String json) {
        return JSONUtility.convertJsonToMap(JsonParser.parseString(json).getAsJsonObject());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    static Answer call(Consumer<Promise> method) {
        Answer answer = new Answer();
        method.accept(answer);
        await(() -> answer.done);
        return answer;
    }

    ColorInstrument connected() {
        return VariableColorModule.variable.getConnectionManager().getConnectedPeripheral();
    }

    long count(String name) {
        return events.stream().filter(e -> e[0].equals(name)).count();
    }

    /**
     * Waits for the n-th (1-based) event of that name and returns its data.
     */
    ReadableMap event(String name, int n) {
        await(() -> count(name) >= n);
        return (ReadableMap) events.stream().filter(e -> e[0].equals(name)).skip(n - 1).findFirst().get()[1];
    }

    ReadableMap connect(Instrument instrument) {
        long before = count("didPeripheralConnect");
        colorimeter.connectTo(instrument.getAddress(), false);
        return event("didPeripheralConnect", (int) before + 1);
    }

    Instrument connect(int type, String serial) {
        Instrument instrument = Instrument.install(type, serial, TEAL);
        connect(instrument);
        return instrument;
    }

    static void assertLab(Lab expected, ReadableMap lab, double tolerance) {
        assertEquals(expected.getL(), lab.getDouble("L"), tolerance);
        assertEquals(expected.getA(), lab.getDouble("a"), tolerance);
        assertEquals(expected.getB(), lab.getDouble("b"), tolerance);
    }
}
