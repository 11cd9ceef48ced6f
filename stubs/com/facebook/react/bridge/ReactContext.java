// Stand-in for React Native's bridge (the host that loads the modules): plain Java, no native library.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The host sets the current activity, fires activity results, new intents and window focus
 * changes, and registers listeners for the events the modules emit.
 */
public class ReactContext extends ContextWrapper {
    private final Set<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
    private final Set<WindowFocusChangeListener> focusListeners = new CopyOnWriteArraySet<>();
    private final Set<RCTDeviceEventEmitter> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * In this stub, emitted device events reach only listeners added with addDeviceEventListener,
     * whereas React Native sends them on to JavaScript.
     */
    private final RCTDeviceEventEmitter emitter = (eventName, data) -> {
        for (RCTDeviceEventEmitter listener : eventListeners) {
            listener.emit(eventName, data);
        }
    };
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityListeners.remove(listener);
    }

    public void addWindowFocusChangeListener(WindowFocusChangeListener listener) {
        focusListeners.add(listener);
    }

    public void removeWindowFocusChangeListener(WindowFocusChangeListener listener) {
        focusListeners.remove(listener);
    }

    public void addDeviceEventListener(RCTDeviceEventEmitter listener) {
        eventListeners.add(listener);
    }

    public void removeDeviceEventListener(RCTDeviceEventEmitter listener) {
        eventListeners.remove(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onWindowFocusChange(boolean hasFocus) {
        for (WindowFocusChangeListener listener : focusListeners) {
            listener.onWindowFocusChange(hasFocus);
        }
    }

    public boolean startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Activity activity = currentActivity;
        if (activity == null) {
            throw new IllegalStateException("No current activity");
        }
        activity.startActivityForResult(intent, requestCode, options);
        return true;
    }

    /** Only the device event emitter exists here; its events go to the registered listeners. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Any other JavaScript module interface throws here, unlike React Native, which returns a
        // proxy for it.
        if (jsInterface != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
        }
        return jsInterface.cast(emitter);
    }
}
