package com.welnemex.bluetooth;

/**
 * Callback for battery readings taken from an instrument.
 */
public interface OnBatteryLevelCaptureListener {

    /**
     * @param batteryLevel percent, or -1 when the level could not be read
     * @param voltage      volts, or -1 when the level could not be read
     */
    void onBatteryLevelCapture(ColorInstrument instrument, int batteryLevel, float voltage);
}
