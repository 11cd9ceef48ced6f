// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Values: null, Boolean, Integer or Double, String, ReadableMap, ReadableArray. */
public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        if (value instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalStateException("Not a bridge value: " + value.getClass());
    }

    void add(Object value) {
        values.add(value);
    }

    @Override public int size() { return values.size(); }
    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public ReadableType getType(int index) { return typeOf(values.get(index)); }

    @Override public void pushBoolean(boolean value) { add(value); }
    @Override public void pushDouble(double value) { add(value); }
    @Override public void pushString(String value) { add(value); }
    /**
     * A pushed array or map is kept by reference and stays usable and shared with the caller,
     * whereas React Native's native array consumes a pushed native array or map, which can't be
     * reused after.
     */
    @Override public void pushArray(ReadableArray value) { add(value); }
    @Override public void pushMap(ReadableMap value) { add(value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
