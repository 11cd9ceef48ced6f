/*
 * Sends the three spectro characteristics to their parsing events and falls back to the shared
 * button and error handling for any other UUID.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.RapidScanEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Spectro, ColorMuse Pro and ColorMuse 2: spectral scans, scan counts and rapid scans.
 */
public class SpectroGattCallback extends BluetoothGattCallback {
    public SpectroGattCallback(BluetoothLeService service, int deviceType, String serviceUuid) {
        super(service, deviceType, serviceUuid);
    }

    @Override
    protected void onValue(BluetoothDevice device, String uuid, byte[] value) {
        // Each event constructor parses the raw bytes at once, so a malformed value throws inside
        // this callback and no event is posted.
        switch (uuid) {
            case BluetoothLeService.Characteristics.SPECTRAL_SCAN:
                EventBus.getDefault().post(new SpectralScanEvent(device, value));
                break;
            case BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS:
                EventBus.getDefault().post(new SpectroScanCountEvent(device, value));
                break;
            case BluetoothLeService.Characteristics.RAPID_SCAN:
                EventBus.getDefault().post(new RapidScanEvent(device, value));
                break;
            default:
                // Needs no break because it is the last branch; UUIDs not listed above reach the
                // base class, which may still post a button or error event.
                super.onValue(device, uuid, value);
        }
    }
}
