/*
 * VariableException subtype that passes the caller's code, message and optional cause unchanged to
 * its parent.
 */
package com.welnemex.error;

public class NetworkException extends VariableException {
    public NetworkException(int code, String message) {
        super(code, message);
    }

    public NetworkException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
