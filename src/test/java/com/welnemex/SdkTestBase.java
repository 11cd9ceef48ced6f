/*
 * Base for Robolectric tests of the React modules. It starts one server per test class from
 * example/data. Before each test it builds a new React context and the MainPackage modules, and it
 * records every device event they emit as a name and data pair. Asynchronous module methods get an
 * Answer, which acts as both Promise and Callback. call then polls through await, which idles the
 * main looper between checks, until the Answer is resolved or rejected. count and event read the
 * recorded events by name.
 */
package com.welnemex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonParser;
import com.welnemex.spectro.MainPackage;
import com.welnemex.stubs.server.ServerStandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The server stand-in, and the modules as the host makes them (MainPackage) with their events recorded. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static ServerStandIn server;
    protected ReactApplicationContext context;
    protected final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Copy-on-write, so the test thread can stream over the list while events are appended.
     */
    protected final List<Object[]> events = new CopyOnWriteArrayList<>();

    /** A promise's or callback's answer. */
    public static class Answer implements Promise, Callback {
        /**
         * Volatile because resolve or reject may run on another thread while await polls done on
         * the test thread; each method writes done last, so once done reads true the other fields
         * are visible.
         */
        public volatile Object value;
        public volatile String code;
        public volatile Throwable error;
        public volatile boolean done;

        @Override public void resolve(Object value) { this.value = value; done = true; }
        /**
         * Only the code is kept; the message is dropped.
         */
        @Override public void reject(String code, String message) { this.code = code; done = true; }
        /**
         * code is set to the throwable's string, so a check that code is null also catches this
         * failure.
         */
        @Override public void reject(Throwable throwable) { error = throwable; code = String.valueOf(throwable); done = true; }
        /**
         * Expects at least two arguments, an error code String first (null on success) and the
         * value second; fewer arguments or a non-String first argument throw.
         */
        @Override public void invoke(Object... args) { code = (String) args[0]; value = args[1]; done = true; }

        public ReadableMap map() {
            assertNull(code);
            return (ReadableMap) value;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Relative path, resolved against the working directory the tests run in.
        server = ServerStandIn.start(new File("example/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** The context the modules are made on. */
    protected Context host() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void createModules() {
        Context host = host();
        context = new ReactApplicationContext(host);
        // Only when a subclass overrides host() to return an Activity.
        if (host instanceof Activity) context.setCurrentActivity((Activity) host);
        // Registered before the modules exist, so no event they emit is missed.
        context.addDeviceEventListener((name, data) -> events.add(new Object[]{name, data}));
        // Keyed by getName; a later module with the same name replaces an earlier one.
        for (NativeModule module : new MainPackage().createNativeModules(context)) modules.put(module.getName(), module);
    }

    /** VariableColor.initialize as the host calls it. */
    protected Answer initialize(String json) {
        return call(p -> ((VariableColorModule) modules.get("VariableColor")).initialize(map(json), p));
    }

    public static ReadableMap map(String json) {
        return JSONUtility.convertJsonToMap(JsonParser.parseString(json).getAsJsonObject());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) {
        // At most 3000 passes with 10 ms sleeps, about 30 s plus idle time, before failing; the
        // condition is checked after each idle so main-thread posts run first.
        for (int i = 0; i < 3000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public static Answer call(Consumer<Promise> method) {
        Answer answer = new Answer();
        // A method that resolves at once still passes through one idle before await returns.
        method.accept(answer);
        await(() -> answer.done);
        return answer;
    }

    protected long count(String name) {
        return events.stream().filter(e -> e[0].equals(name)).count();
    }

    /** Waits for the n-th (1-based) event of that name and returns its data. */
    protected ReadableMap event(String name, int n) {
        await(() -> count(name) >= n);
        // skip(n - 1) is 1-based: for n = 2 it drops the first match and returns the second.
        return (ReadableMap) events.stream().filter(e -> e[0].equals(name)).skip(n - 1).findFirst().get()[1];
    }
}
