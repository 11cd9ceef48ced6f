/*
 * Contract for a Bluetooth color instrument: battery, signal strength, charging state, calibration
 * and color scans are requested asynchronously and answered through listener callbacks. Connection
 * state, calibration state and scan counts are queried directly. Static helpers classify an
 * instrument by its numeric model string.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;

import java.util.Collection;
import java.util.function.BiConsumer;

public interface ColorInstrument {

    // helpers to determine the instrument family from its model number

    static boolean isColorMuse(ColorInstrument instrument) {
        return isColorMuse(instrument.getModel());
    }

    static boolean isColorMuse(String model) {
        // Model strings are parsed as floats, so a non-numeric model throws NumberFormatException;
        // any value below 10, e.g. "5.2", counts as ColorMuse.
        return (Float.parseFloat(model) < 10.0f);
    }

    static boolean isSpectro(ColorInstrument instrument) {
        return isSpectro(instrument.getModel());
    }

    static boolean isSpectro(String model) {
        final double value = Float.parseFloat(model);

        // Each family is a half-open range: [11,12) Spectro, [12,13) Pro, [13,14) Spectro2,
        // [16,17) ColorMuse2. Models from 10 up to 11, or from 14 up to 16, match none of them.
        return value >= 11.00f && value < 12.0f;
    }

    static boolean isColorMusePro(ColorInstrument instrument) {
        return isColorMusePro(instrument.getModel());
    }

    static boolean isColorMusePro(String model) {
        final double value = Float.parseFloat(model);

        return value >= 12.0f && value < 13.0f;
    }

    static boolean isColorMuse2(String model) {
        final double value = Float.parseFloat(model);

        return value >= 16.0f && value < 17.0f;
    }

    static boolean isColorMuse2(ColorInstrument instrument) {
        return isColorMuse2(instrument.getModel());
    }

    /**
     * @param instrument the instrument to check
     * @return whether the instrument's model is 12.1
     */
    static boolean isColorMuseProSCI(ColorInstrument instrument) {
        return isColorMuseProSCI(instrument.getModel());
    }

    static boolean isColorMuseProSCI(String model) {
        // Exact string match, so "12.10" satisfies isColorMusePro but not this check, while "12.1"
        // satisfies both.
        return model.equals("12.1");
    }

    static boolean isSpectroSCI(ColorInstrument instrument) {
        return isSpectroSCI(instrument.getModel());
    }

    /**
     * @return whether the model is 11.1
     */
    static boolean isSpectroSCI(String model) {
        return model.equals("11.1");
    }

    static boolean isSpectro2(String model) {
        final double value = Float.parseFloat(model);

        return value >= 13.0f && value < 14.0f;
    }

    void requestBattery(OnBatteryLevelCaptureListener listener);

    BluetoothDevice getPeripheral();

    void requestSignalStrength(BiConsumer<ColorInstrument, Integer> onSignalStrengthCaptured);

    void setDisconnectListener(OnDisconnectListener onDisconnectListener);

    void requestChargingIndication(OnChargingIndicationListener onChargingIndicationListener);

    /**
     * Modes selectable for a scan; ColorInstrumentColorScan derives its mode from the model and
     * batch instead of storing it.
     */
    enum MeasurementModes {m0, m1, m2}

    String getSerial();
    String getModel();

    void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    /**
     * Takes an explicit mode; the overload below has no mode parameter.
     */
    void requestColorScan(MeasurementModes measurementMode, OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);
    void requestColorScan(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    ScanCount getScanCounts();

    boolean isConnected();

    boolean isCalibrated();

    void disconnect();

    <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener calibrationResultListener);

    void setKeepAlive(final boolean keepAlive);

    void setButtonPressListener(final OnButtonPressListener onButtonPressListener);

    String getFirmwareText(Context context);
}
