// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JavaScript side of device events; the host registers implementations as listeners. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
