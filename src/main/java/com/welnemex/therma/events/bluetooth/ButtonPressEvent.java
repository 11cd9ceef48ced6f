package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A notification of the BUTTON characteristic.
 */
public class ButtonPressEvent extends BluetoothDeviceEvent {
    /**
     * The value is not read; every BUTTON or BUTTON_THERMA value posts one event.
     */
    public ButtonPressEvent(BluetoothDevice device) {
        super(device);
    }
}
