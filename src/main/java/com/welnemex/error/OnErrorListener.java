/*
 * Callback receiving one VariableException of type T through onError.
 */
package com.welnemex.error;

public interface OnErrorListener<T extends VariableException> {
    void onError(T error);
}
