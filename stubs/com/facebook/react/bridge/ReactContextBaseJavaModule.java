// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** Whether {@link #getConstants()} is to be read when the module is loaded. */
    public boolean hasConstants() {
        return false;
    }

    /** Constants exported to JavaScript once at load; none by default. */
    @Nullable
    public Map<String, Object> getConstants() {
        return null;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    @Nullable
    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
