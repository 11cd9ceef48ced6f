// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JavaScript knows the module by. */
    String getName();
}
