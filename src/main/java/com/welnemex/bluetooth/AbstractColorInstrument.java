/*
 * Base class for a connected colour instrument. It holds one BluetoothDevice and looks up its
 * BlueGeckoController from BluetoothLeService on every use instead of keeping it.
 * ConnectionManager calls setIdentity and then the subclass's init. Battery and charging reads go
 * through readAsync, which blocks on a pool thread and hands results back through
 * ThreadMarshaller. The keep-alive task reposts itself on the main looper until the link is gone.
 * onLinkLost is reached from disconnect() on an unlinked device or from the EventBus disconnect
 * event; it stops keep-alive, unregisters from EventBus and tells the disconnect listener.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ButtonPressEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.util.Collection;
import java.util.function.BiConsumer;

import java8.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * What every instrument family shares: identity read at connect, battery, charging, keep-alive, button, disconnect and
 * the calibration run. Blocking reads run off the main thread; listeners are called through ThreadMarshaller.
 */
public abstract class AbstractColorInstrument implements ColorInstrument, BatchableInstrument {
    /**
     * Package-visible so ConnectionManager's identity reads use the same timeout as the reads
     * here.
     */
    static final long READ_TIMEOUT_MS = 5000;
    /**
     * Gap between one connection confirmation and the next, because each run schedules the next
     * one after this delay.
     */
    private static final long KEEP_ALIVE_PERIOD_MS = 5000;

    /**
     * The controller is fetched from this service at each use, and every use checks for null
     * because the device may have no controller.
     */
    protected final BluetoothLeService mService;
    /**
     * Battery voltage of the last battery read, -1 while unknown.
     */
    protected float lastBatteryVoltage = -1f;
    /**
     * Starts at -1 and only changes on a read of at least three bytes, so a failed read reports
     * whatever value is held here.
     */
    private int lastBatteryPercent = -1;
    private final BluetoothDevice device;
    private String serial;
    private String model;
    private String firmware;
    private OnDisconnectListener disconnectListener;
    private OnButtonPressListener buttonPressListener;
    /**
     * Bound to the main looper, so keep-alive sends run on the main thread whichever thread called
     * setKeepAlive.
     */
    private final Handler keepAliveHandler = new Handler(Looper.getMainLooper());
    private final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the controller is missing or disconnected;
            // setKeepAlive(true) is needed to start it again.
            BlueGeckoController controller = mService.getBleDevice(device);
            if (controller == null || !controller.isConnected()) return;
            controller.sendConnectionConfirm();
            keepAliveHandler.postDelayed(this, KEEP_ALIVE_PERIOD_MS);
        }
    };

    protected AbstractColorInstrument(BluetoothDevice device, BluetoothLeService service) {
        this.device = device;
        this.mService = service;
    }

    /**
     * Called by ConnectionManager after setIdentity. Progress and readiness go to
     * connectionListener and failures to errorListener.
     */
    abstract void init(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorListener);

    /**
     * Runs on a pool thread from setCalibrationScans. A VariableException thrown here reaches the
     * calibration listener unchanged.
     */
    protected abstract <T extends ColorScan> void validateAndCalibrate(Collection<T> scans) throws VariableException;

    protected abstract int getCalibrationScanCount();

    /**
     * Values come from the SERIAL and FIRMWARE_VERSION reads. Firmware may be null, which
     * getFirmwareText shows as an empty string.
     */
    void setIdentity(String serial, String model, String firmware) {
        this.serial = serial;
        this.model = model;
        this.firmware = firmware;
    }

    /**
     * Runs the blocking read off the main thread and hands the value (null when it timed out or the device lacks the
     * characteristic) to the consumer through ThreadMarshaller.
     */
    private void readAsync(String uuid, java8.util.function.Consumer<byte[]> consumer) {
        // Runs on the CompletableFuture pool because controller.get blocks for up to
        // READ_TIMEOUT_MS.
        CompletableFuture.supplyAsync(() -> {
            BlueGeckoController controller = mService.getBleDevice(device);
            if (controller == null || !controller.has(uuid)) return null;
            return controller.get(uuid, READ_TIMEOUT_MS);
        }).handle((value, t) -> {
            // handle runs on success and on failure. A thrown exception is logged and turned into
            // a null value, so every consumer must treat null as a failed read.
            if (t != null) Log.e("Variable-SDK", "read failed " + uuid, t);
            ThreadMarshaller.dispatch(() -> consumer.accept(t == null ? value : null));
            return null;
        });
    }

    @Override
    public void requestBattery(OnBatteryLevelCaptureListener listener) {
        readAsync(BluetoothLeService.Characteristics.BATTERY, value -> {
            // [percent][millivolts, 16-bit big-endian]; a failed read reports the last known level
            if (value != null && value.length >= 3) {
                // Masking gives the percent as 0–255 instead of a negative byte.
                lastBatteryPercent = value[0] & 0xFF;
                // Example: bytes 0x0F and 0xA0 give 4000 mV, stored as 4.0 V.
                lastBatteryVoltage = (((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) / 1000f;
            }
            listener.onBatteryLevelCapture(this, lastBatteryPercent, lastBatteryVoltage);
        });
    }

    @Override
    public void requestChargingIndication(OnChargingIndicationListener listener) {
        readAsync(BluetoothLeService.Characteristics.STATUS_CHARGING, value -> {
            // With no value both flags read as false. Bit 0 and bit 1 become the listener's two
            // booleans; for example, 3 sets both.
            int flags = value != null && value.length > 0 ? value[0] : 0;
            listener.onChargingIndication(this, (flags & 1) != 0, (flags & 2) != 0);
        });
    }

    @Override
    public void requestSignalStrength(BiConsumer<ColorInstrument, Integer> onSignalStrengthCaptured) {
        BlueGeckoController controller = mService.getBleDevice(device);
        // With no controller the callback is never called, unlike the battery and charging reads,
        // which always answer.
        if (controller == null) return;
        controller.requestRSSI();
        ThreadMarshaller.dispatch(() -> onSignalStrengthCaptured.accept(this, controller.getRssiStrength()));
    }

    @Override
    public BluetoothDevice getPeripheral() {
        return device;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getFirmwareText(Context context) {
        return firmware != null ? firmware : "";
    }

    @Override
    public String getBatch() {
        // Opens the device Realm for this lookup only; try-with-resources closes it. Returns null
        // when no stored module has this serial.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
            ChromaModuleInfo info = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
            return info != null ? info.getBatch() : null;
        }
    }

    @Override
    public ScanCount getScanCounts() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return mService.isDeviceConnected(device);
    }

    @Override
    public void disconnect() {
        // A linked device is disconnected through the service, and its disconnect event later
        // reaches onLinkLost. An unlinked device goes to onLinkLost directly, so the disconnect
        // listener still hears about it.
        if (isConnected()) {
            mService.disconnectDevice(device);
        } else {
            onLinkLost();
        }
    }

    @Override
    public void setDisconnectListener(OnDisconnectListener onDisconnectListener) {
        this.disconnectListener = onDisconnectListener;
    }

    @Override
    public void setButtonPressListener(OnButtonPressListener onButtonPressListener) {
        this.buttonPressListener = onButtonPressListener;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        // Removing first keeps repeated setKeepAlive(true) calls from running two chains at once.
        keepAliveHandler.removeCallbacks(keepAliveTask);
        if (keepAlive) {
            keepAliveHandler.post(keepAliveTask);
        }
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener listener) {
        // validateAndCalibrate may block on device reads, so it never runs on the calling (main) thread
        CompletableFuture.runAsync(() -> {
            // Every path ends in onCalibrationComplete, so the listener is called with null on
            // success or with the error. An unexpected RuntimeException is logged and wrapped with
            // code 9009.
            VariableException error = null;
            try {
                validateAndCalibrate(scans);
            } catch (VariableException e) {
                error = e;
            } catch (RuntimeException e) {
                Log.e("Variable-SDK", "calibration failed", e);
                error = new VariableException(9009, "calibration failed", e);
            }
            onCalibrationComplete(listener, error);
        });
    }

    /**
     * Protected so subclasses can report a result themselves. The listener is called through
     * ThreadMarshaller, never on the worker thread.
     */
    protected void onCalibrationComplete(OnCalibrationResultListener listener, VariableException exception) {
        ThreadMarshaller.dispatch(() -> listener.onCalibrationResult(this, exception));
    }

    private void onLinkLost() {
        keepAliveHandler.removeCallbacks(keepAliveTask);
        // The isRegistered guard lets onLinkLost run more than once, from disconnect() and from
        // the event, without unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A local copy, so a listener swapped between the null check and the call can't be lost.
        OnDisconnectListener listener = disconnectListener;
        if (listener != null) {
            listener.onDisconnect(device);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // Events for other devices and other states are ignored.
        if (device.equals(event.getDevice()) && event.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLinkLost();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ButtonPressEvent event) {
        // Local copy for the same reason as in onLinkLost. Presses from other devices are ignored.
        OnButtonPressListener listener = buttonPressListener;
        if (listener != null && device.equals(event.getDevice())) {
            listener.onButtonPress(this);
        }
    }
}
