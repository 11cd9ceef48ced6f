/*
 * Narrows the inherited calibration check: the instrument counts as calibrated only after this
 * object has seen one successful calibration, and only while the scans since the last calibration
 * stay within a limit.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;

class ColorMuseGen2ColorInstrument extends ColorMuseProColorInstrument {
    private boolean hasSuccessfulCalibration = false;

    ColorMuseGen2ColorInstrument(BluetoothDevice peripheral, BluetoothLeService service) {
        super(peripheral, service);
    }

    @Override
    public boolean isCalibrated() {
        if (!hasSuccessfulCalibration) {
            return false;
        }

        // For example, a lifetime count of 1050 and a last calibration at 1000 give 50, which
        // passes, while 1051 fails; until counts arrive, each call requests the read again.
        if (scanCounts == null) {
            // scan counts not fetched yet; request a read and report uncalibrated for now
            mService.requireBle(getPeripheral())
                    .read(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS);

            return false;
        }

        // a calibration stays valid for up to 50 scans
        return scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount() <= 50;
    }

    @Override
    protected void onCalibrationComplete(OnCalibrationResultListener onCalibrationResultListener, VariableException exception) {
        super.onCalibrationComplete(onCalibrationResultListener, exception);

        // Once a calibration succeeds, the flag stays set; later failures don't clear it.
        if (!hasSuccessfulCalibration) {
            hasSuccessfulCalibration = (exception == null);
        }
    }
}
