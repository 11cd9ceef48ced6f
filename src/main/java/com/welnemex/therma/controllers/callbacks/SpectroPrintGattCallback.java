/*
 * Handles SpectroPrint values: SPECTRAL_SCAN becomes a SpectralScanEvent, and everything else goes
 * to the shared handler.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * SpectroPrint: spectral scans taken in the measurement mode written to SPECTRAL_SCAN.
 */
public class SpectroPrintGattCallback extends BluetoothGattCallback {
    public SpectroPrintGattCallback(BluetoothLeService service, int deviceType, String serviceUuid) {
        super(service, deviceType, serviceUuid);
    }

    @Override
    protected void onValue(BluetoothDevice device, String uuid, byte[] value) {
        // Scan counts and rapid scans are not matched here, unlike SpectroGattCallback, so those
        // UUIDs fall through to the base class, which ignores them.
        if (BluetoothLeService.Characteristics.SPECTRAL_SCAN.equals(uuid)) {
            EventBus.getDefault().post(new SpectralScanEvent(device, value));
        } else {
            super.onValue(device, uuid, value);
        }
    }
}
