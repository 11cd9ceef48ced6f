/*
 * Manages one device's GATT connection. connect opens it; on success onConnectionStateChange
 * queues an MTU request and service discovery through OperationManager, and onServicesDiscovered
 * queues a descriptor write for each notifying or indicating characteristic of the family service,
 * then a last step that marks the link ready and posts the connected event. Reads, writes and RSSI
 * requests are queued the same way. get blocks on a Pending entry that onRead completes, and a
 * drop completes every waiting entry with null. The gatt field marks the current connection:
 * callbacks from any other gatt are closed and ignored.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.welnemex.therma.controllers.callbacks.BluetoothGattCallback;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.EventBus;

/**
 * One device's GATT client: connects, discovers the family service, enables its notifications and
 * reads and writes its characteristics through OperationManager. Answers come back through the
 * family's BluetoothGattCallback.
 */
@SuppressWarnings("deprecation")
public class BlueGeckoController {
    /**
     * The standard Bluetooth client configuration descriptor, through which notifications and
     * indications are switched on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested MTU; the device may grant a smaller one.
     */
    private static final int MTU = 247;
    private static final long DEFAULT_TIMEOUT_MS = 5000;

    private final BluetoothGattCallback callback;
    private final byte[] advertisingPacket;
    /**
     * Waiting get calls, guarded by synchronizing on the list itself so onRead can complete them
     * without the controller's lock.
     */
    private final List<Pending> pendingReads = new ArrayList<>();
    private volatile int rssi;
    /**
     * Non-null from connect until the link drops or an unfinished connect is abandoned; GATT
     * callbacks are matched against it.
     */
    private volatile BluetoothGatt gatt;
    private volatile boolean connected;
    /**
     * connected means the link is up; ready is set only by the last queued step after discovery
     * and the notification setup.
     */
    private volatile boolean ready;

    /**
     * One waiting get: the characteristic UUID and the future that its value completes.
     */
    private static final class Pending {
        final String uuid;
        final CompletableFuture<byte[]> value = new CompletableFuture<>();

        Pending(String uuid) {
            this.uuid = uuid;
        }
    }

    public BlueGeckoController(BluetoothGattCallback callback) {
        this(callback, null, 0);
    }

    public BlueGeckoController(BluetoothGattCallback callback, byte[] advertisingPacket, int rssi) {
        this.callback = callback;
        this.advertisingPacket = advertisingPacket;
        this.rssi = rssi;
    }

    public int getDeviceType() {
        return callback.getDeviceType();
    }

    public boolean isConnected() {
        return connected;
    }

    public int getRssiStrength() {
        return rssi;
    }

    public void setRssiStrength(int rssi) {
        this.rssi = rssi;
    }

    public synchronized void connect(Context context, BluetoothDevice device) {
        if (connected && ready) {
            // Already usable: the caller still hears that the link is ready.
            EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_CONNECTED));
            return;
        }
        // A connection already being set up is not started again.
        if (gatt != null) return;
        Log.d("Variable-SDK", "connecting " + device.getAddress() + " advertised " + Arrays.toString(advertisingPacket));
        // autoConnect false makes a direct attempt and TRANSPORT_LE forces Bluetooth LE; the
        // outcome arrives through callback.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    public synchronized void disconnect(BluetoothDevice device) {
        BluetoothGatt current = gatt;
        if (current == null) return;
        // An established link is closed gracefully; the disconnected callback then does the
        // cleanup and posts the event.
        if (connected) {
            current.disconnect();
        } else {
            // A connection still being set up is given up: a late answer to it is ignored.
            gatt = null;
            current.close();
            EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public boolean has(String uuid) {
        return find(uuid) != null;
    }

    public void read(final String uuid) {
        final BluetoothGattCharacteristic characteristic = find(uuid);
        // With no such characteristic, waiters are completed with null at once instead of timing
        // out.
        if (characteristic == null) {
            onRead(uuid, null);
            return;
        }
        // Captures the current gatt so the queued operation uses the connection it was built for,
        // even if the field changes later.
        final BluetoothGatt target = gatt;
        OperationManager.enqueue(new OperationManager.Operation(target) {
            @Override
            protected boolean start() {
                return target.readCharacteristic(characteristic);
            }

            @Override
            protected void fail() {
                onRead(uuid, null);
            }
        });
    }

    /**
     * Reads the characteristic and waits for its value: null when the read fails or no value
     * arrives within timeoutMs. Never call it on the thread that delivers GATT callbacks.
     */
    public byte[] get(String uuid, long timeoutMs) {
        // Registered before the read starts, so an early answer still finds someone waiting for
        // it.
        Pending pending = new Pending(uuid);
        synchronized (pendingReads) {
            pendingReads.add(pending);
        }
        read(uuid);
        try {
            // Concurrent gets for one UUID share the first answer, since onRead completes every
            // matching entry.
            return pending.value.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w("Variable-SDK", "no value for " + uuid + " within " + timeoutMs + " ms");
            return null;
        } finally {
            // Removed whatever the outcome, so the list holds only calls that are still waiting.
            synchronized (pendingReads) {
                pendingReads.remove(pending);
            }
        }
    }

    public byte[] get(String uuid) {
        return get(uuid, DEFAULT_TIMEOUT_MS);
    }

    public void write(String uuid, byte[] data, int offset, int length) {
        final BluetoothGattCharacteristic characteristic = find(uuid);
        if (characteristic == null) {
            Log.w("Variable-SDK", "cannot write missing characteristic " + uuid);
            return;
        }
        // Copies the slice at call time, so the caller may reuse data once write returns; offset 2
        // with length 3 sends data[2], data[3] and data[4].
        final byte[] value = Arrays.copyOfRange(data, offset, offset + length);
        final BluetoothGatt target = gatt;
        OperationManager.enqueue(new OperationManager.Operation(target) {
            @Override
            protected boolean start() {
                // The value is set only when the write runs, because the characteristic object is
                // shared and an earlier queued write may have set another value.
                characteristic.setValue(value);
                return target.writeCharacteristic(characteristic);
            }
        });
    }

    public void sendConnectionConfirm() {
        if (has(BluetoothLeService.Characteristics.CONNECTION_CONFIRM)) {
            byte[] confirm = {1};
            write(BluetoothLeService.Characteristics.CONNECTION_CONFIRM, confirm, 0, confirm.length);
        }
    }

    public void requestRSSI() {
        final BluetoothGatt target = gatt;
        if (target == null) return;
        OperationManager.enqueue(new OperationManager.Operation(target) {
            @Override
            protected boolean start() {
                return target.readRemoteRssi();
            }
        });
    }

    private BluetoothGattCharacteristic find(String uuid) {
        BluetoothGatt current = gatt;
        // No characteristic is found until the link is up, so has returns false, read completes
        // with null and write only logs before connection or after a drop.
        if (current == null || !connected) return null;
        BluetoothGattService service = current.getService(UUID.fromString(callback.getServiceUuid()));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    // called by the family's BluetoothGattCallback

    public synchronized void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // A callback from a gatt that is no longer current, such as an abandoned connect, is
        // closed and ignored.
        if (gatt != this.gatt) {
            gatt.close();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            // The MTU request is queued ahead of service discovery.
            OperationManager.enqueue(new OperationManager.Operation(gatt) {
                @Override
                protected boolean start() {
                    return gatt.requestMtu(MTU);
                }
            });
            OperationManager.enqueue(new OperationManager.Operation(gatt) {
                @Override
                protected boolean start() {
                    return gatt.discoverServices();
                }

                @Override
                protected void fail() {
                    // A failed discovery ends the link; its disconnected callback then does the
                    // cleanup.
                    if (connected) gatt.disconnect();
                }
            });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Reached on a disconnect or on any non-success status, even one that reports
            // connected.
            connected = false;
            ready = false;
            // Clearing the field first makes any later callback from this gatt count as stale.
            this.gatt = null;
            OperationManager.cancel(gatt);
            gatt.close();
            synchronized (pendingReads) {
                // Waiting get calls receive null at once instead of running out their timeout.
                for (Pending pending : pendingReads) pending.value.complete(null);
            }
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public void onServicesDiscovered(final BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(callback.getServiceUuid()));
        // A device without the family service is disconnected, and its disconnected callback does
        // the cleanup.
        if (service == null) {
            Log.e("Variable-SDK", "device lacks service " + callback.getServiceUuid());
            gatt.disconnect();
            return;
        }
        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            // Only characteristics that can notify or indicate get their descriptor written.
            if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
                continue;
            }
            OperationManager.enqueue(new OperationManager.Operation(gatt) {
                @Override
                protected boolean start() {
                    BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // Notification is enabled locally first; the descriptor write then tells the
                    // device to send.
                    if (!gatt.setCharacteristicNotification(characteristic, true) || config == null) return false;
                    boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                    // Notification is chosen over indication when the characteristic supports
                    // both.
                    config.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    return gatt.writeDescriptor(config);
                }
            });
        }
        // Queued after every descriptor write, so ready and the connected event come after them in
        // the queue.
        OperationManager.enqueue(new OperationManager.Operation(gatt) {
            @Override
            protected boolean start() {
                ready = true;
                EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), BluetoothProfile.STATE_CONNECTED));
                return false;
            }
        });
    }

    public void onRead(String uuid, byte[] value) {
        synchronized (pendingReads) {
            for (Pending pending : pendingReads) {
                // Completes every waiter for this UUID; completing a future that is already
                // complete has no effect.
                if (pending.uuid.equals(uuid)) pending.value.complete(value);
            }
        }
    }
}
