/*
 * Calls VariableColor.initialize with JSON in the host's shape and checks the configuration the
 * SDK then holds. The cases are: direct keys; a developer token exchanged through sign-in, with
 * the answer persisted in the encrypted SDK Realm; sign-in unreachable with nothing stored; and
 * sign-in unreachable with a record stored in an older schema. Tests that redirect sign-in change
 * the "welnemex.auth.url" system property and put it back in finally, so later tests reach the
 * server again.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welnemex.util.VariableUtil;

import org.junit.Test;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** VariableColor.initialize as the host calls it, with the sign-in stand-in. */
public class SdkStartTest extends SdkTestBase {

    @Test
    public void startsWithDirectKeys() {
        Answer answer = initialize("{\"device_api_key\":\"k1\",\"platform_key\":\"p1\",\"session_token\":\"s1\","
                + "\"subscription_id\":43,\"package_id\":7}");
        assertEquals(true, answer.value);
        // The module's static field must be the very object Variable.instance() returns, so both
        // see one SDK state.
        assertSame(Variable.instance(), VariableColorModule.variable);
        assertEquals("s1", VariableColorModule.variable.getConfiguration().getSessionToken());
        assertEquals(43, VariableColorModule.variable.getConfiguration().getSubscriptionID());
    }

    @Test
    public void startsWithDeveloperTokenThroughSignIn() {
        Answer answer = initialize("{\"developer_token\":\"dev-token-example\",\"package_id\":7}");
        assertEquals(true, answer.value);
        Configuration config = VariableColorModule.variable.getConfiguration();
        // None of these values appear in the input JSON; they come from the sign-in answer for
        // this token.
        assertEquals("example-session", config.getSessionToken());
        assertEquals("example-platform", config.getPlatformKey());
        assertEquals(42, config.getSubscriptionID());
        // The answer is stored under the token, so a later start can fall back to it.
        try (Realm realm = Realm.getInstance(RealmManager.newSdkConfiguration())) {
            // The record is keyed by the developer token in the "api_key" field.
            ConfigurationInfo info = realm.where(ConfigurationInfo.class).equalTo("api_key", "dev-token-example").findFirst();
            assertEquals("example-device-key", info.realmGet$a());
            assertEquals(42, info.realmGet$d());
        }
    }

    @Test
    public void signInDownWithNothingStoredFailsWith9002() {
        String url = System.getProperty("welnemex.auth.url");
        // Redirects sign-in to an address where the request cannot succeed.
        System.setProperty("welnemex.auth.url", "http://127.0.0.1:1/");
        try {
            Answer answer = initialize("{\"developer_token\":\"token-never-signed-in\",\"package_id\":7}");
            // A rejected promise leaves value null and puts the reject code in code.
            assertNull(answer.value);
            assertEquals("9002", answer.code);
        } finally {
            // Restoring needs the property to have been set before the test, as System.setProperty
            // rejects a null value.
            System.setProperty("welnemex.auth.url", url);
        }
    }

    /** A record an earlier SDK (schema version 6) stored is upgraded and read back, package id too, when sign-in is down. */
    @Test
    public void signInDownFallsBackToTheRecordOfAnEarlierVersion() {
        // Keys are set up and Realm initialized before building a configuration, so getRealmKey
        // returns the key the SDK will later open this file with.
        VariableUtil.setupKeys(host());
        Realm.init(host());
        // Same file name, key and module as the SDK's own configuration, but schema version 6.
        RealmConfiguration earlier = new RealmConfiguration.Builder().name("sdk.realm").schemaVersion(6)
                .encryptionKey(VariableUtil.getRealmKey()).modules(new RealmManager.SdkRealmModule()).build();
        ConfigurationInfo info = new ConfigurationInfo();
        info.realmSet$api_key("token-signed-in-before");
        info.realmSet$a("k2");
        info.realmSet$b("p2");
        info.realmSet$c("s2");
        info.realmSet$d(44);
        info.realmSet$e(7);
        // try-with-resources closes this Realm before the SDK opens the same file.
        try (Realm realm = Realm.getInstance(earlier)) {
            realm.executeTransaction(r -> r.insertOrUpdate(info));
        }
        String url = System.getProperty("welnemex.auth.url");
        System.setProperty("welnemex.auth.url", "http://127.0.0.1:1/");
        try {
            // The JSON carries no package_id, so the 7 asserted below can only come from the
            // stored record.
            assertEquals(true, initialize("{\"developer_token\":\"token-signed-in-before\"}").value);
            Configuration config = VariableColorModule.variable.getConfiguration();
            assertEquals("s2", config.getSessionToken());
            assertEquals(7, config.getPackageId());
        } finally {
            System.setProperty("welnemex.auth.url", url);
        }
    }
}
