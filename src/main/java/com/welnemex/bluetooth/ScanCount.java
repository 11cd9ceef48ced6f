/*
 * Keeps a lifetime scan count and the count at last calibration, each method synchronized on the
 * instance. setScanCounts replaces both values under one lock, while incrementLifetimeScanCount
 * advances only the lifetime count.
 */
package com.welnemex.bluetooth;

public class ScanCount {
    private long lifetimeScanCount;
    private long lastCalibrationScanCount;

    public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount) {
        setScanCounts(lifetimeScanCount, lastCalibrationScanCount);
    }

    public synchronized long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public synchronized long getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }

    public synchronized void incrementLifetimeScanCount() {
        lifetimeScanCount++;
    }

    public synchronized void setScanCounts(long lifetimeScanCount, long lastCalibrationScanCount) {
        this.lifetimeScanCount = lifetimeScanCount;
        this.lastCalibrationScanCount = lastCalibrationScanCount;
    }
}
