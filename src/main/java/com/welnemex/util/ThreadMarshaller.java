package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers SDK callbacks on the main thread. Always posts (FIFO), never runs inline, so a
 * callback never runs before the caller's own statements that follow dispatch.
 */
public final class ThreadMarshaller {
    private static volatile Handler handler;

    private ThreadMarshaller() {
    }

    public static void dispatch(Runnable runnable) {
        // The volatile field is read once, so the checks and the post use the same handler.
        Handler h = handler;
        if (h == null) {
            synchronized (ThreadMarshaller.class) {
                // Checked again under the lock, since another thread may have created or rebound
                // it meanwhile.
                if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
                    handler = new Handler(Looper.getMainLooper());
                }
                h = handler;
            }
        } else if (h.getLooper() != Looper.getMainLooper()) {
            // The main looper changed (a new test environment); rebind to it.
            synchronized (ThreadMarshaller.class) {
                handler = h = new Handler(Looper.getMainLooper());
            }
        }
        // Posting even when already on the main thread keeps callbacks in FIFO order behind
        // earlier posts.
        h.post(runnable);
    }
}
