package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Base of the events a GATT callback posts for one device.
 */
public abstract class BluetoothDeviceEvent {
    private final BluetoothDevice device;

    protected BluetoothDeviceEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns the same device as getDevice().
     */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
}
