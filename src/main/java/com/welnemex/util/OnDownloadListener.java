/*
 * Callback that receives the typed result of a successful download.
 */
package com.welnemex.util;

public interface OnDownloadListener<T> {
    void onDownloadSuccess(T result);
}
