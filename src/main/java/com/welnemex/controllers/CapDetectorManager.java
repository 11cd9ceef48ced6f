package com.welnemex.controllers;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.Variable;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.RapidScanEvent;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detects a cap by comparing a fresh dark/light reading against reference values captured earlier
 * for the same device.
 */
public class CapDetectorManager {

    public interface onResultListener {
        void onResult(boolean result);
    }

    private RapidScanEvent mReference;

    private BluetoothDevice device;

    private onResultListener listener;

    private BluetoothLeService requiresBleService() {
        BluetoothLeService service = Variable.instance().getConnectionManager().getBluetoothLEService();
        return Objects.requireNonNull(service, "Bluetooth Le Service must not be null during Cap Detection");
    }

    public CapDetectorManager() {
        EventBus.getDefault().register(this);
    }

    /**
     * Writes to the reference characteristic; the result arrives as a
     * {@link com.welnemex.therma.events.bluetooth.RapidScanEvent}
     *
     * @param sense SenseDevice, connected via bluetooth
     * @param l     Callback. must not be null
     */
    public void detect(BluetoothDevice sense, onResultListener l) {
        Log.d("Variable-SDK", "[CapDetectorManager] entering detection mode address: " + sense.getAddress());
        // Detection only runs on the device whose references were fetched; any other device
        // reports false at once and clears the stored reference.
        if (!sense.equals(device)) {
            mReference = null;
            l.onResult(false);
            return;
        }
        listener = l;
        device = sense;

        BluetoothLeService bts = requiresBleService();
        // Writing 1 to this characteristic triggers the reading; without it no RapidScanEvent
        // arrives and the listener is never called.
        if (bts.hasCharacteristic(sense, BluetoothLeService.Characteristics.RAPID_SCAN)) {
            bts.writeCharacteristic(sense, BluetoothLeService.Characteristics.RAPID_SCAN, new byte[]{1});
        }
    }

    public boolean isDetecting(BluetoothDevice device) {
        // Throws if no device has been set yet.
        return listener != null && device.equals(Objects.requireNonNull(this.device));
    }

    /**
     * fetches the default uncapped state reference values, does not set listener
     *
     * @param sense SenseDevice, connected via bluetooth
     */
    public void fetchReferenceValues(BluetoothDevice sense) {
        Log.d("Variable-SDK", "[CapDetectorManager] fetching reference values address: " + sense.getAddress());
        // Clearing the listener and the old reference makes the next event for this device be
        // stored as the reference instead of a result, even when a detection starts before it.
        this.listener = null;
        this.mReference = null;

        device = sense;

        BluetoothLeService bts = requiresBleService();
        if (bts.hasCharacteristic(sense, BluetoothLeService.Characteristics.RAPID_SCAN)) {
            bts.writeCharacteristic(sense, BluetoothLeService.Characteristics.RAPID_SCAN, new byte[]{1});
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RapidScanEvent event) {
        // Ignores events from any device other than the one last passed in.
        if (!event.getBluetoothDevice().equals(device)) return;
        if (!isDetecting(event.getDevice()) || mReference == null) {
            // not detecting, or no reference yet: the event carries the reference values
            Log.d("Variable-SDK", "[CapDetectorManager] got reference values address: " + this.device.getAddress());
            this.mReference = event;
        } else {
            Objects.requireNonNull(mReference);
            boolean darkMatches = isArrayWithTolerance(mReference.getDark(), event.getDark());
            boolean lightMatches = isArrayWithTolerance(mReference.getLight(), event.getLight());
            Objects.requireNonNull(listener).onResult(lightMatches && darkMatches);
            // detection finished, the result is reported once
            listener = null;
        }
    }

    /**
     * Uses 1% relative tolerance
     *
     * @param arr1 reference values
     * @param arr2 measured values
     * @return true if within tolerance
     */
    private boolean isArrayWithTolerance(int[] arr1, int[] arr2) {
        if (arr1.length != arr2.length) return false;
        for (int i = 0; i < arr1.length; i++) {
            // Relative to the reference: 1000 against 1011 gives 1.1% and fails; a reference value
            // of 0 divides by zero.
            double diff = Math.abs((arr1[i] - arr2[i]) / (arr1[i] * 1.0));
            if (diff > 0.01) return false;
        }
        return true;
    }
}
