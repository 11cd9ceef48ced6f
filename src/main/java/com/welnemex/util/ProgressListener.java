/*
 * Callback that receives integer progress values as work advances.
 */
package com.welnemex.util;

public interface ProgressListener {
    void onProgress(int progress);
}
