// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Numbers become doubles, nested maps bundles and arrays ArrayLists, as the bridge does. */
    public static Bundle toBundle(ReadableMap map) {
        if (map == null) return null;
        Bundle bundle = new Bundle();
        ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (map.getType(key)) {
                case Null: bundle.putString(key, null); break;
                case Boolean: bundle.putBoolean(key, map.getBoolean(key)); break;
                case Number: bundle.putDouble(key, map.getDouble(key)); break;
                case String: bundle.putString(key, map.getString(key)); break;
                case Map: bundle.putBundle(key, toBundle(map.getMap(key))); break;
                case Array: bundle.putSerializable(key, toList(map.getArray(key))); break;
            }
        }
        return bundle;
    }

    private static ArrayList<Object> toList(ReadableArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null: list.add(null); break;
                case Boolean: list.add(array.getBoolean(i)); break;
                // Whole numbers stay doubles here, whereas React Native's toList adds a whole
                // number as an Integer.
                case Number: list.add(array.getDouble(i)); break;
                case String: list.add(array.getString(i)); break;
                case Map: list.add(toBundle(array.getMap(i))); break;
                case Array: list.add(toList(array.getArray(i))); break;
            }
        }
        return list;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        for (String key : bundle.keySet()) {
            map.set(key, fromValue(bundle.get(key)));
        }
        return map;
    }

    private static Object fromValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer) {
            return value;
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Bundle) return fromBundle((Bundle) value);
        WritableNativeArray array = new WritableNativeArray();
        if (value instanceof List) {
            for (Object item : (List<?>) value) array.add(fromValue(item));
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                array.add(fromValue(java.lang.reflect.Array.get(value, i)));
            }
        } else {
            throw new IllegalArgumentException("Could not convert " + value.getClass());
        }
        return array;
    }
}
