// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

/**
 * No putNull here, unlike React Native's WritableMap.
 */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, ReadableArray value);

    void putMap(String key, ReadableMap value);
}
