/*
 * Callback receiving the instrument whose button was pressed.
 */
package com.welnemex.bluetooth;

public interface OnButtonPressListener {

    void onButtonPress(ColorInstrument instrument);
}
