/*
 * Contract for a task that reports whether it is running and can be stopped.
 */
package com.welnemex.util;

public interface CancelableTask {
    boolean isRunning();

    void cancel();
}
