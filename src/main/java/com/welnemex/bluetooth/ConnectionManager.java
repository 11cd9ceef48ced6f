/*
 * Android bound service that drives instrument connections from BluetoothLeService events on
 * EventBus; it binds BluetoothLeService in onCreate. connect records a PendingConnection per
 * device and asks for a link, or a refresh if already linked. STATE_CONNECTED triggers a refresh.
 * SerialReadEvent reads the identity, builds the family's instrument, registers it and calls init.
 * The instrument's onDeviceReady moves it from the pending map to connectedPeripheral. Failures
 * and disconnects go through fail, which cancels the pending entry, disconnects the device and
 * reports the error. The pending map is shared by main-thread and async handlers, so it is
 * concurrent and the service fields are volatile.
 */
package com.welnemex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.util.ThreadMarshaller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Connects instruments: link up, identity read (serial, model, firmware), instrument of the device's family registered on
 * EventBus and initialised; keeps the instrument that reported ready as the connected peripheral.
 * States reported to the connection listener: 3 connecting, 4 connected, 5 initialising (with progress), 6 ready.
 */
public class ConnectionManager extends Service {

    /**
     * Lets in-process clients reach this service object directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * One entry per device still connecting. It is removed on ready, cancel or failure, and
     * putIfAbsent keeps a second connect from adding another.
     */
    private final Map<BluetoothDevice, PendingConnection> pending = new ConcurrentHashMap<>();
    /**
     * Written by the ServiceConnection callbacks and read from the ASYNC SerialReadEvent handler,
     * hence volatile.
     */
    private volatile BluetoothLeService bluetoothLeService;
    /**
     * Set only when an instrument reports ready. Cleared on a disconnect of that device or when
     * the same device is connected again.
     */
    private volatile ColorInstrument connectedPeripheral;

    public class LocalBinder extends Binder {
        public ConnectionManager getService() {
            return ConnectionManager.this;
        }
    }

    private static final class PendingConnection {
        final DeviceConnectionListener listener;
        final OnErrorListener errorListener;
        /**
         * Null until SerialReadEvent builds the instrument. Once it is set, later connected and
         * serial events for this entry are ignored.
         */
        AbstractColorInstrument instrument;

        PendingConnection(DeviceConnectionListener listener, OnErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
        }
    }

    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder type leaves the field unset, so connect keeps failing as for an
            // unknown device.
            if (service instanceof BluetoothLeService.LocalBinder) {
                bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before binding so no connection event is missed once the link service is
        // running.
        EventBus.getDefault().register(this);
        bindService(new Intent(this, BluetoothLeService.class), bleConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Pending connections are cancelled while BluetoothLeService is still bound, so
        // disconnectDevice can still be sent.
        multiConnectStop();
        EventBus.getDefault().unregister(this);
        unbindService(bleConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public BluetoothLeService getBluetoothLEService() {
        return bluetoothLeService;
    }

    public ColorInstrument getConnectedPeripheral() {
        return connectedPeripheral;
    }

    /**
     * The device must be known to BluetoothLeService (newBluetoothDevice from its scan result), which gives its family.
     */
    public void connect(BluetoothDevice device, DeviceConnectionListener listener, OnErrorListener errorListener) {
        // A local copy, so the null check and the calls below see the same service even if it
        // unbinds meanwhile.
        BluetoothLeService service = bluetoothLeService;
        if (service == null || service.getBleDevice(device) == null) {
            // errorListener is called without a null check, so callers must pass one.
            ThreadMarshaller.dispatch(() -> errorListener.onError(new VariableException(9900, "unknown device " + device.getAddress())));
            return;
        }
        // A second connect for a device that is already pending is only logged; its listeners get
        // no callback.
        if (pending.putIfAbsent(device, new PendingConnection(listener, errorListener)) != null) {
            Log.d("Variable-SDK", "already connecting to " + device.getAddress());
            return;
        }
        ThreadMarshaller.dispatch(() -> listener.onStateChange(2, 3, null));
        // An already linked device gets a refresh instead of a second connect.
        if (service.isDeviceConnected(device)) {
            service.refreshDevice(device);
        } else {
            service.connectDevice(device);
        }
    }

    public void cancelConnect(BluetoothDevice device) {
        // Removing first means a later fail or onDeviceReady for this attempt finds no entry and
        // does nothing.
        PendingConnection connection = pending.remove(device);
        if (connection == null) return;
        // The instrument is unregistered here so it gets no more EventBus events for a cancelled
        // attempt.
        if (connection.instrument != null && EventBus.getDefault().isRegistered(connection.instrument)) {
            EventBus.getDefault().unregister(connection.instrument);
        }
        BluetoothLeService service = bluetoothLeService;
        if (service != null) {
            service.disconnectDevice(device);
        }
    }

    /**
     * Stops every connection that has not reached ready yet.
     */
    public void multiConnectStop() {
        // Iterates over a copy because cancelConnect removes keys from the map.
        for (BluetoothDevice device : new ArrayList<>(pending.keySet())) {
            cancelConnect(device);
        }
    }

    private void fail(BluetoothDevice device, VariableException error) {
        // The entry is read before cancelConnect removes it, so the error reaches this attempt's
        // listener. With no entry the error is dropped.
        PendingConnection connection = pending.get(device);
        if (connection == null) return;
        cancelConnect(device);
        ThreadMarshaller.dispatch(() -> connection.errorListener.onError(error));
    }

    // runs before the instruments' own handlers, so a disconnect listener already sees no connected peripheral
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onEvent(ConnectionStateChangedEvent event) {
        BluetoothDevice device = event.getDevice();
        if (event.getState() == BluetoothProfile.STATE_CONNECTED) {
            PendingConnection connection = pending.get(device);
            BluetoothLeService service = bluetoothLeService;
            // Acts only before the identity stage, so a repeated connected event after the
            // instrument exists is ignored. The listener is called directly because this handler
            // already runs on the main thread.
            if (connection != null && connection.instrument == null && service != null) {
                connection.listener.onStateChange(3, 4, null);
                service.refreshDevice(device);
            }
        } else if (event.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            // Clears the ready instrument of this device, then fails any attempt still pending for
            // it.
            ColorInstrument connected = connectedPeripheral;
            if (connected != null && device.equals(connected.getPeripheral())) {
                connectedPeripheral = null;
            }
            fail(device, new VariableException(9900, "device not connected"));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(SerialReadEvent event) {
        BluetoothDevice device = event.getDevice();
        PendingConnection connection = pending.get(device);
        BluetoothLeService service = bluetoothLeService;
        if (connection == null || connection.instrument != null || service == null) return;
        BlueGeckoController controller = service.getBleDevice(device);
        // SERIAL holds "<serial>;<model>"
        byte[] identity = controller.get(BluetoothLeService.Characteristics.SERIAL, AbstractColorInstrument.READ_TIMEOUT_MS);
        // Example: "S1;4.0" gives serial "S1" and model "4.0". A timed-out read or text without
        // ';' fails the connection.
        String[] fields = identity == null ? new String[0] : new String(identity, StandardCharsets.UTF_8).trim().split(";");
        if (fields.length < 2) {
            fail(device, new VariableException(9900, "failed to read device serial"));
            return;
        }
        // Firmware is optional; without the characteristic it stays null.
        byte[] firmware = controller.has(BluetoothLeService.Characteristics.FIRMWARE_VERSION)
                ? controller.get(BluetoothLeService.Characteristics.FIRMWARE_VERSION, AbstractColorInstrument.READ_TIMEOUT_MS) : null;

        AbstractColorInstrument instrument = createInstrument(controller.getDeviceType(), device, service);
        if (instrument == null) {
            fail(device, new VariableException(9900, "unsupported device type " + controller.getDeviceType()));
            return;
        }
        instrument.setIdentity(fields[0], fields[1], firmware == null ? null : new String(firmware, StandardCharsets.UTF_8).trim());
        ColorInstrument previous = connectedPeripheral;
        // Connecting again to the ready device drops its old instrument from EventBus before the
        // new one is registered.
        if (previous != null && device.equals(previous.getPeripheral())) {
            // connecting again to the connected device replaces its instrument
            connectedPeripheral = null;
            EventBus.getDefault().unregister(previous);
        }
        connection.instrument = instrument;
        // Registered before init, so the instrument already gets disconnect and button events
        // while it initialises.
        EventBus.getDefault().register(instrument);
        Log.d("Variable-SDK", "initializing " + fields[0] + " model " + fields[1]);
        ThreadMarshaller.dispatch(() -> connection.listener.onStateChange(4, 5, null));
        instrument.init(fields[0], new DeviceConnectionListener() {
            @Override
            public void onStateChange(int previousState, int currentState, Object object) {
                // Progress is forwarded only while this attempt is still the pending one; a
                // cancelled or failed attempt stays silent.
                if (pending.get(device) == connection) {
                    connection.listener.onStateChange(previousState, currentState, object);
                }
            }

            @Override
            public void onDeviceReady(ColorInstrument ready) {
                // remove(key, value) is atomic, so readiness after a cancel or failure is ignored
                // and is never reported twice.
                if (!pending.remove(device, connection)) return;
                connectedPeripheral = ready;
                connection.listener.onDeviceReady(ready);
            }
        }, error -> fail(device, error));
    }

    private static AbstractColorInstrument createInstrument(int type, BluetoothDevice device, BluetoothLeService service) {
        // Maps the controller's device type to an instrument class. Any other type gives null,
        // which SerialReadEvent reports as an unsupported device.
        switch (type) {
            case 0:
                return new TristimulusColorInstrument(device, service);
            case 2:
                return new SpectroColorInstrument(device, service);
            case 3:
                return new ColorMuseProColorInstrument(device, service);
            case 4:
                return new SpectroPrintColorInstrument(device, service);
            case 7:
                return new ColorMuseGen2ColorInstrument(device, service);
            default:
                return null;
        }
    }
}
