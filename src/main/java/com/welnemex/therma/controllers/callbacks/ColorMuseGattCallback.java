/*
 * Turns the ColorMuse COLOR_SCAN value into a ScanEvent and passes every other value to the shared
 * button and error handling.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ScanEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * ColorMuse (tristimulus): a COLOR_SCAN read takes a scan and answers its X, Y, Z.
 */
public class ColorMuseGattCallback extends BluetoothGattCallback {
    public ColorMuseGattCallback(BluetoothLeService service, int deviceType, String serviceUuid) {
        super(service, deviceType, serviceUuid);
    }

    @Override
    protected void onValue(BluetoothDevice device, String uuid, byte[] value) {
        if (BluetoothLeService.Characteristics.COLOR_SCAN.equals(uuid)) {
            // ScanEvent parses three floats right away, so a value shorter than twelve bytes
            // throws inside this callback before anything is posted.
            EventBus.getDefault().post(new ScanEvent(device, value));
        } else {
            super.onValue(device, uuid, value);
        }
    }
}
