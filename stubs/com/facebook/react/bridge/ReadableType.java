// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
