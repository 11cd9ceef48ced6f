package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

/**
 * STATE_CONNECTED once services are discovered and notifications enabled; STATE_DISCONNECTED when
 * the link drops or a connect attempt fails.
 */
public class ConnectionStateChangedEvent extends BluetoothDeviceEvent {
    private final int state;

    public ConnectionStateChangedEvent(BluetoothDevice device, int state) {
        super(device);
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Only STATE_CONNECTED is true; the connecting and disconnecting states report false.
     */
    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }
}
