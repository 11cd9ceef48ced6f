package com.welnemex.therma.controllers.callbacks;

import com.welnemex.therma.controllers.BluetoothLeService;

/**
 * Therma thermometers: no instrument of this SDK consumes their readings, so only the shared
 * values (button, errors) are turned into events.
 */
public class ThermaGattCallback extends BluetoothGattCallback {
    /**
     * onValue is not overridden, so every value takes the base handling.
     */
    public ThermaGattCallback(BluetoothLeService service, int deviceType, String serviceUuid) {
        super(service, deviceType, serviceUuid);
    }
}
