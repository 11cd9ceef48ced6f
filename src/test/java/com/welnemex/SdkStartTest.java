package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonParser;
import com.welnemex.spectro.MainPackage;
import com.welnemex.stubs.server.ServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.realm.Realm;

/** Issue 6: VariableColor.initialize as the host calls it, with the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private static ServerStandIn server;

    static class Answer implements Promise {
        volatile Object value;
        volatile String error;
        volatile boolean done;

        @Override public void resolve(Object value) { this.value = value; done = true; }
        @Override public void reject(String code, String message) { error = code + " " + message; done = true; }
        @Override public void reject(Throwable throwable) { error = String.valueOf(throwable); done = true; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start(new File("example/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Calls initialize on the module MainPackage creates and runs the main looper until it answers. */
    static Answer initialize(String config) throws InterruptedException {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Answer answer = new Answer();
        for (NativeModule module : new MainPackage().createNativeModules(context)) {
            if (module.getName().equals("VariableColor")) {
                ((VariableColorModule) module).initialize(
                        JSONUtility.convertJsonToMap(JsonParser.parseString(config).getAsJsonObject()), answer);
            }
        }
        for (int i = 0; i < 2000 && !answer.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("initialize answered", answer.done);
        return answer;
    }

    @Test
    public void startsWithDirectKeys() throws Exception {
        Answer answer = initialize("{\"device_api_key\":\"k1\",\"platform_key\":\"p1\",\"session_token\":\"s1\","
                + "\"subscription_id\":43,\"package_id\":7}");
        assertEquals(true, answer.value);
        assertSame(Variable.instance(), VariableColorModule.variable);
        assertEquals("s1", VariableColorModule.variable.getConfiguration().getSessionToken());
        assertEquals(43, VariableColorModule.variable.getConfiguration().getSubscriptionID());
    }

    @Test
    public void startsWithDeveloperTokenThroughSignIn() throws Exception {
        Answer answer = initialize("{\"developer_token\":\"dev-token-example\",\"package_id\":7}");
        assertEquals(true, answer.value);
        Configuration config = VariableColorModule.variable.getConfiguration();
        assertEquals("example-session", config.getSessionToken());
        assertEquals("example-platform", config.getPlatformKey());
        assertEquals(42, config.getSubscriptionID());
        // The answer is stored under the token, so a later start can fall back to it.
        try (Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())) {
            ConfigurationInfo info = realm.where(ConfigurationInfo.class).equalTo("api_key", "dev-token-example").findFirst();
            assertEquals("example-device-key", info.realmGet$a());
            assertEquals(42, info.realmGet$d());
        }
    }

    @Test
    public void signInDownWithNothingStoredFailsWith9002() throws Exception {
        String url = System.getProperty("welnemex.auth.url");
        System.setProperty("welnemex.auth.url", "http://127.0.0.1:1/");
        try {
            Answer answer = initialize("{\"developer_token\":\"token-never-signed-in\",\"package_id\":7}");
            assertNull(answer.value);
            assertTrue(answer.error, answer.error.startsWith("9002 "));
        } finally {
            System.setProperty("welnemex.auth.url", url);
        }
    }
}
