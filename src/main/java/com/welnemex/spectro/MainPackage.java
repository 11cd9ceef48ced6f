/*
 * Supplies React Native with the five native modules listed below, each constructed with the given
 * React context.
 */
package com.welnemex.spectro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.welnemex.ColorInstrumentModule;
import com.welnemex.VariableColorModule;
import com.welnemex.spectro.info.AppInfoModule;
import com.welnemex.spectro.intent.IntentLauncherModule;

import java.util.ArrayList;
import java.util.List;

import fr.rentevik.rnpixelcolor.PixelColorModule;

/** The start: the host asks this package for the native modules JavaScript calls. */
public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list and new module instances on every call; nothing is cached between calls.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ColorInstrumentModule(reactContext));
        modules.add(new VariableColorModule(reactContext));
        modules.add(new AppInfoModule(reactContext));
        modules.add(new IntentLauncherModule(reactContext));
        modules.add(new PixelColorModule(reactContext));
        return modules;
    }
}
