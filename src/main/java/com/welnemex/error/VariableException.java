package com.welnemex.error;

/**
 * SDK error with a numeric code. Unchecked, so it can also leave future stages and IO paths
 * (ZipFileException is one). Codes in use elsewhere: 10, 8000, 8001, 8996, 9002, 9004, 9008,
 * 9009, 9016, 9900, 9999; the constants below and the subclasses use their own.
 */
public class VariableException extends RuntimeException {
    /**
     * These are single shared instances. Each one keeps the stack trace filled in when the class
     * was loaded, not where it is thrown.
     */
    public static final VariableException BLUETOOTH_ADAPTER_MISSING =
            new VariableException(8990, "bluetooth adapter missing");
    public static final VariableException BLUETOOTH_DISABLED =
            new VariableException(8991, "bluetooth disabled");
    public static final VariableException MISSING_ANDROID_PERMISSION =
            new VariableException(8992, "missing android permission");
    public static final VariableException INCOMPATIBLE_MODE =
            new VariableException(9010, "measurement mode not supported by this instrument");
    public static final VariableException GREEN_VERIFICATION_ERROR =
            new VariableException(9011, "failed green tile tolerance");
    public static final VariableException BLUE_VERIFICATION_ERROR =
            new VariableException(9012, "failed blue tile tolerance");

    private final int code;

    public VariableException(int code, String message) {
        super(message);
        this.code = code;
    }

    public VariableException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // For example, a subclass prints "CalibrationException(9013): no calibrations for device
        // X".
        return getClass().getSimpleName() + "(" + code + "): " + getMessage();
    }
}
