/*
 * Two callbacks, each delivering an instrument's ColorScan: one for colour, one for spectrum.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

public interface OnColorCaptureListener {

    void onColorCapture(ColorInstrument instrument, ColorScan colorScan);

    void onSpectrumCapture(ColorInstrument instrument, ColorScan colorScan);
}
