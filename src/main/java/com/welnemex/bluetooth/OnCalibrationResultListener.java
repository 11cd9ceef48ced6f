package com.welnemex.bluetooth;

import com.welnemex.error.VariableException;

/**
 * Receives the outcome of an instrument calibration.
 */
public interface OnCalibrationResultListener {

    /**
     * @param error null when the calibration was stored
     */
    void onCalibrationResult(ColorInstrument instrument, VariableException error);
}
