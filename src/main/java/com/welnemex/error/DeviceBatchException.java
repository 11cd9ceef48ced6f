package com.welnemex.error;

/**
 * The chosen calibration's batch number is below 1.
 */
public class DeviceBatchException extends VariableException {
    public DeviceBatchException(String serial) {
        // DeviceBatchException has fixed code 9014. The serial appears only in the message.
        super(9014, "invalid batch for device " + serial);
    }
}
