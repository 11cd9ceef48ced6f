/*
 * Holds the SDK's credentials and account identifiers, filled either through Builder or from a
 * server JSON response, and keeps them in a Realm-backed ConfigurationInfo record. Builder.create
 * checks that at least one credential string is set and fixes requiresAuth once. save copies a
 * response into both the fields and Realm. load either writes the preset values to Realm or, when
 * a developer token is set, reads the stored record keyed by that token back into the fields. Both
 * Realm methods open their own instance from RealmManager.newSdkConfiguration and close it before
 * returning.
 */
package com.welnemex;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Objects;

public class Configuration {
    String developerToken;
    String deviceApiKey;
    private String sessionToken;
    private String platformKey;
    private long subscriptionID;
    private long packageId;
    /**
     * Set only in Builder.create and never changed by save or load, so a later save that brings a
     * session token leaves it as it was.
     */
    private boolean requiresAuth;
    private Context appContext;

    public Context getApplicationContext() {
        return Objects.requireNonNull(appContext);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public long getSubscriptionID() {
        return subscriptionID;
    }

    boolean requiresAuth() {
        return this.requiresAuth;
    }
    /**
     * Expects json to hold b2_access_key, platform_id, session_token, package_id and
     * subscription_id; a missing key makes get return null and the call throws before Realm is
     * opened. Each value goes to both the record and this object, with the current developerToken
     * as api_key, so a later load with the same token can find it.
     */
    void save(final JsonObject json) {
        final ConfigurationInfo info = new ConfigurationInfo();
        info.realmSet$api_key(this.developerToken);
        String k = json.get("b2_access_key").getAsString();
        info.realmSet$a(k);
        this.deviceApiKey = k;
        k = json.get("platform_id").getAsString();
        info.realmSet$b(k);
        this.platformKey = k;
        k = json.get("session_token").getAsString();
        info.realmSet$c(k);
        this.sessionToken = k;
        long lId = json.get("package_id").getAsLong();
        info.realmSet$e(lId);
        this.packageId = lId;
        lId = json.get("subscription_id").getAsLong();
        info.realmSet$d(lId);
        this.subscriptionID = lId;
        final RealmConfiguration sdkConfig = RealmManager.newSdkConfiguration();
        try (Realm realm = Realm.getInstance(sdkConfig)) {
            realm.executeTransaction(realm1 -> realm1.insertOrUpdate(info));
        }
    }

    /**
     * Returns false whenever neither branch succeeds, including when any Realm or query error is
     * thrown, which is only printed. Without a developer token, all four preset values must be
     * present: a subscriptionID of 0 alone returns false with nothing written. With a token, the
     * first record whose api_key equals it fills the fields, and no match means false.
     */
    boolean load() {
        final RealmConfiguration sdkConfig = RealmManager.newSdkConfiguration();
        try (Realm realm = Realm.getInstance(sdkConfig)) {
            if (TextUtils.isEmpty(developerToken)) {
                if (
                        subscriptionID > 0 &&
                                !TextUtils.isEmpty(sessionToken) &&
                                !TextUtils.isEmpty(deviceApiKey) &&
                                !TextUtils.isEmpty(platformKey)
                ) {
                    // This record leaves api_key and the e slot unset, so packageId is not written
                    // on this path.
                    ConfigurationInfo info = new ConfigurationInfo();
                    info.realmSet$a(deviceApiKey);
                    info.realmSet$b(platformKey);
                    info.realmSet$c(sessionToken);
                    info.realmSet$d(subscriptionID);
                    realm.executeTransaction(t->t.insertOrUpdate(info));
                    return true;
                }
            }
            else {
                ConfigurationInfo info = realm
                        .where(ConfigurationInfo.class)
                        .equalTo("api_key", developerToken)
                        .findFirst();
                if (info != null) {
                    this.deviceApiKey = info.realmGet$a();
                    this.platformKey = info.realmGet$b();
                    this.sessionToken = info.realmGet$c();
                    this.packageId = info.realmGet$e();
                    this.subscriptionID = info.realmGet$d();
                    return true;
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public long getPackageId() {
        return this.packageId;
    }

    public final static class Builder {
        private final Configuration config = new Configuration();
        public Builder(final Context appContext) {
            this.config.appContext = appContext.getApplicationContext();
        }

        public Builder setDeveloperToken(String token) {
            this.config.developerToken = token;
            return this;
        }

        public Builder setPackageID(long id) {
            this.config.packageId = id;
            return this;
        }

        public Builder setPlatformKey(final String key) {
            this.config.platformKey = key;
            return this;
        }

        public Builder setDeviceApiKey(final String key) {
            this.config.deviceApiKey = key;
            return this;
        }

        public Builder setSessionToken(final String token) {
            this.config.sessionToken = token;
            return this;
        }

        public Builder setSubscriptionID(final long id) {
            this.config.subscriptionID = id;
            return this;
        }

        /**
         * TextUtils.isEmpty treats null and empty alike; the check fails only when all four
         * strings are missing, so a developer token alone is accepted.
         */
        public Configuration create() {
            if (
                    TextUtils.isEmpty(this.config.developerToken) &&
                    TextUtils.isEmpty(this.config.deviceApiKey) &&
                    TextUtils.isEmpty(this.config.platformKey) &&
                    TextUtils.isEmpty(this.config.sessionToken)
            )
                throw new IllegalArgumentException("Invalid Configuration please specify a key");
            // Example: developer token only, subscription ID 0 and no session token gives
            // requiresAuth true; a nonzero subscription ID or a session token makes it false. Each
            // call returns the same instance.
            this.config.requiresAuth = this.config.subscriptionID == 0L && TextUtils.isEmpty(this.config.sessionToken);
            return this.config;
        }
    }
}
