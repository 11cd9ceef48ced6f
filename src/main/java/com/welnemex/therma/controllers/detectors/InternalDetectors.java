/*
 * Tells device families apart by the service UUIDs an advertisement lists. ColorMuse and Therma2
 * each check one service, while General walks a table indexed by type. Every detector returns null
 * as the type when nothing matches, and returns the full scan record bytes as the advertising
 * packet.
 */
package com.welnemex.therma.controllers.detectors;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.callbacks.DeviceFactory;

/**
 * Detectors for the families in BluetoothLeService.GattServices, by advertised service UUID.
 */
public final class InternalDetectors {
    private InternalDetectors() {
    }

    private abstract static class ServiceDetector implements DeviceFactory.Detector {
        static boolean advertises(ScanRecord record, String service) {
            // ScanRecord.getServiceUuids returns null when the advertisement lists no service
            // UUIDs, so null is checked before contains.
            return record.getServiceUuids() != null && record.getServiceUuids().contains(ParcelUuid.fromString(service));
        }

        @Override
        public byte[] getAdvertisingPacket(ScanRecord scanRecord) {
            return scanRecord.getBytes();
        }
    }

    public static class ColorMuse extends ServiceDetector {
        @Override
        public Integer getDeviceType(ScanRecord scanRecord) {
            // Type 0 matches the number General gives COLOR_MUSE as its first table entry.
            return advertises(scanRecord, BluetoothLeService.GattServices.COLOR_MUSE) ? 0 : null;
        }
    }

    /**
     * Both Therma 3 types share one service; its service data byte 17 marks type 17, else 16.
     */
    public static class Therma2 extends ServiceDetector {
        @Override
        public Integer getDeviceType(ScanRecord scanRecord) {
            if (!advertises(scanRecord, BluetoothLeService.GattServices.THERMA_3)) return null;
            byte[] data = scanRecord.getServiceData(ParcelUuid.fromString(BluetoothLeService.GattServices.THERMA_3));
            // Missing or empty service data falls back to 16, and so does any first byte other
            // than 17.
            return data != null && data.length > 0 && data[0] == 17 ? 17 : 16;
        }
    }

    public static class General extends ServiceDetector {
        /**
         * The array index is the device type: COLOR_MUSE 0, THERMA 1, SPECTRO 2, COLOR_MUSE_PRO 3,
         * SPECTRO_2 4, no service for 5 and 6, COLOR_MUSE_2 7.
         */
        private static final String[] SERVICES = {
                BluetoothLeService.GattServices.COLOR_MUSE, BluetoothLeService.GattServices.THERMA,
                BluetoothLeService.GattServices.SPECTRO, BluetoothLeService.GattServices.COLOR_MUSE_PRO,
                BluetoothLeService.GattServices.SPECTRO_2, null, null,
                BluetoothLeService.GattServices.COLOR_MUSE_2};

        @Override
        public Integer getDeviceType(ScanRecord scanRecord) {
            // The first match wins, so an advertisement listing several family services gets the
            // lowest type.
            for (int type = 0; type < SERVICES.length; type++) {
                if (SERVICES[type] != null && advertises(scanRecord, SERVICES[type])) return type;
            }
            return null;
        }
    }
}
