package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.le.ScanRecord;

/**
 * Holds the detector contract BluetoothLeService uses to tell a device family from its
 * advertisement.
 */
public final class DeviceFactory {
    private DeviceFactory() {
    }

    /**
     * Each method is given one scan record; a foreign advertisement yields a null type rather than
     * an exception.
     */
    public interface Detector {
        /**
         * @return the device type, or null if the advertisement is not from a device this detector
         * knows
         */
        Integer getDeviceType(ScanRecord scanRecord);

        /**
         * @return the raw advertising packet kept with the device's controller
         */
        byte[] getAdvertisingPacket(ScanRecord scanRecord);
    }
}
