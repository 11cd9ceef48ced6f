package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

/**
 * The Color Muse Pro speaks the Spectro Bluetooth interface (same GATT callback), so it is a Spectro instrument.
 */
public class ColorMuseProColorInstrument extends SpectroColorInstrument {

    /**
     * ConnectionManager creates this for device type 3.
     */
    ColorMuseProColorInstrument(BluetoothDevice device, BluetoothLeService service) {
        super(device, service);
    }
}
