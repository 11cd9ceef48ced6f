// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Values: null, Boolean, Integer or Double, String, ReadableMap, ReadableArray. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    void set(String key, Object value) {
        values.put(key, value);
    }

    private Object required(String name) {
        Object value = values.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No value for key " + name);
        }
        return value;
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean getBoolean(String name) { return (Boolean) required(name); }
    @Override public double getDouble(String name) { return ((Number) required(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) required(name)).intValue(); }
    /**
     * A missing key gives null here, while React Native's native map throws NoSuchKeyException for
     * a key it lacks.
     */
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public ReadableType getType(String name) { return WritableNativeArray.typeOf(values.get(name)); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public void putBoolean(String key, boolean value) { set(key, value); }
    @Override public void putDouble(String key, double value) { set(key, value); }
    @Override public void putInt(String key, int value) { set(key, value); }
    @Override public void putString(String key, String value) { set(key, value); }
    /**
     * An array or map put here is kept by reference and stays usable, whereas React Native
     * consumes a put native array or map, which can't be reused after.
     */
    @Override public void putArray(String key, ReadableArray value) { set(key, value); }
    @Override public void putMap(String key, ReadableMap value) { set(key, value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
