package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Posted by BluetoothLeService.refreshDevice when the device offers the SERIAL characteristic.
 */
public class SerialReadEvent extends BluetoothDeviceEvent {
    /**
     * Carries only the device, no value.
     */
    public SerialReadEvent(BluetoothDevice device) {
        super(device);
    }
}
