package com.welnemex.error;

/**
 * The device has no calibrations.
 */
public class CalibrationException extends VariableException {
    public CalibrationException(String serial) {
        // CalibrationException has fixed code 9013. The serial appears only in the message.
        super(9013, "no calibrations for device " + serial);
    }
}
