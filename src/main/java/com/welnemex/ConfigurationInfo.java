package com.welnemex;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored SDK credentials keyed by developer token: a device key, b platform key, c session token,
 * d subscription id, e package id (column names as stored).
 */
public class ConfigurationInfo extends RealmObject {

    /**
     * Realm keeps at most one row per api_key.
     */
    @PrimaryKey
    String api_key;
    String a;
    String b;
    String c;
    /**
     * These are stored as long because JS numbers arrive as doubles and are cast when read.
     */
    long d;
    long e;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public ConfigurationInfo() {
    }

    public void realmSet$api_key(String value) {
        this.api_key = value;
    }

    public String realmGet$a() {
        return a;
    }

    public void realmSet$a(String value) {
        this.a = value;
    }

    public String realmGet$b() {
        return b;
    }

    public void realmSet$b(String value) {
        this.b = value;
    }

    public String realmGet$c() {
        return c;
    }

    public void realmSet$c(String value) {
        this.c = value;
    }

    public long realmGet$d() {
        return d;
    }

    public void realmSet$d(long value) {
        this.d = value;
    }

    public long realmGet$e() {
        return e;
    }

    public void realmSet$e(long value) {
        this.e = value;
    }
}
