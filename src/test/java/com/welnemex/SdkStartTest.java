package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import io.realm.Realm;

/** Issue 6: VariableColor.initialize as the host calls it, with the sign-in stand-in. */
public class SdkStartTest extends SdkTestBase {

    @Test
    public void startsWithDirectKeys() {
        Answer answer = initialize("{\"device_api_key\":\"k1\",\"platform_key\":\"p1\",\"session_token\":\"s1\","
                + "\"subscription_id\":43,\"package_id\":7}");
        assertEquals(true, answer.value);
        assertSame(Variable.instance(), VariableColorModule.variable);
        assertEquals("s1", VariableColorModule.variable.getConfiguration().getSessionToken());
        assertEquals(43, VariableColorModule.variable.getConfiguration().getSubscriptionID());
    }

    @Test
    public void startsWithDeveloperTokenThroughSignIn() {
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
    public void signInDownWithNothingStoredFailsWith9002() {
        String url = System.getProperty("welnemex.auth.url");
        System.setProperty("welnemex.auth.url", "http://127.0.0.1:1/");
        try {
            Answer answer = initialize("{\"developer_token\":\"token-never-signed-in\",\"package_id\":7}");
            assertNull(answer.value);
            assertEquals("9002", answer.code);
        } finally {
            System.setProperty("welnemex.auth.url", url);
        }
    }
}
