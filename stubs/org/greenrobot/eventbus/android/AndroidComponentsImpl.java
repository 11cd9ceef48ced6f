// Stands in for the Android half of EventBus (the "eventbus" AAR, not served here; the build uses
// the plain eventbus-java jar). On Android, eventbus-java refuses to register subscribers unless
// this class exists; it supplies logging to android.util.Log and ThreadMode.MAIN delivery on the
// main looper.
package org.greenrobot.eventbus.android;

import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainLooperPoster;
import org.greenrobot.eventbus.MainThreadSupport;
import org.greenrobot.eventbus.Poster;

import java.util.logging.Level;

public class AndroidComponentsImpl extends AndroidComponents {

    public AndroidComponentsImpl() {
        super(new Logger() {
            @Override
            public void log(Level level, String msg) {
                Log.println(priority(level), "EventBus", msg);
            }

            @Override
            public void log(Level level, String msg, Throwable th) {
                Log.println(priority(level), "EventBus", msg + "\n" + Log.getStackTraceString(th));
            }
        }, new MainThreadSupport() {
            @Override
            public boolean isMainThread() {
                return Looper.getMainLooper().isCurrentThread();
            }

            @Override
            public Poster createPoster(EventBus eventBus) {
                return new MainLooperPoster(eventBus);
            }
        });
    }

    private static int priority(Level level) {
        int value = level.intValue();
        return value >= Level.SEVERE.intValue() ? Log.ERROR : value >= Level.WARNING.intValue() ? Log.WARN
                : value >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
    }
}
