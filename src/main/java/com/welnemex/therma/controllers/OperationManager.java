package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Android's GATT client runs one operation at a time: controllers queue theirs here and the GATT
 * callback completes the running one, which starts the next. An operation whose answer never
 * comes is failed after OPERATION_TIMEOUT_MS.
 */
public final class OperationManager {
    private static final long OPERATION_TIMEOUT_MS = 10000;
    private static final Object LOCK = new Object();
    private static final Deque<Operation> queue = new ArrayDeque<>();
    /**
     * A daemon thread, so a pending timeout never keeps the process alive; being single-threaded,
     * it runs one expire at a time.
     */
    private static final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "gatt-operation-watchdog");
        thread.setDaemon(true);
        return thread;
    });
    private static BluetoothLeService service;
    private static Operation current;
    /**
     * True while an operation's start() runs outside the lock, so a next() re-entered from
     * complete() or cancel() during start() cannot start a second operation.
     */
    private static boolean starting;

    private OperationManager() {
    }

    public abstract static class Operation {
        final BluetoothGatt gatt;

        protected Operation(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        /**
         * @return true if an answer will come through the GATT callback, false if there is none
         * to wait for (the operation is then failed unless it completed already)
         */
        protected abstract boolean start();

        protected void fail() {
        }
    }

    static void setService(BluetoothLeService bluetoothLeService) {
        synchronized (LOCK) {
            service = bluetoothLeService;
        }
        next();
    }

    public static void enqueue(Operation operation) {
        synchronized (LOCK) {
            queue.add(operation);
        }
        next();
    }

    /**
     * Ends the running operation of this connection, called when its answer arrives.
     */
    public static void complete(BluetoothGatt gatt) {
        synchronized (LOCK) {
            // Answers for another connection, or arriving after a timeout or cancel, are ignored.
            if (current == null || current.gatt != gatt) return;
            current = null;
        }
        next();
    }

    /**
     * Fails the queued and running operations of a connection that went away.
     */
    public static void cancel(BluetoothGatt gatt) {
        // The dropped operations are failed after the lock is released, so fail() can enqueue or
        // complete without running under it.
        Deque<Operation> dropped = new ArrayDeque<>();
        synchronized (LOCK) {
            for (Iterator<Operation> it = queue.iterator(); it.hasNext(); ) {
                Operation operation = it.next();
                if (operation.gatt == gatt) {
                    it.remove();
                    dropped.add(operation);
                }
            }
            if (current != null && current.gatt == gatt) {
                dropped.add(current);
                current = null;
            }
        }
        for (Operation operation : dropped) operation.fail();
        next();
    }

    private static void next() {
        while (true) {
            Operation operation;
            synchronized (LOCK) {
                // Nothing starts before the service is set, nor while another operation runs.
                if (service == null || current != null || starting) return;
                operation = queue.poll();
                if (operation == null) return;
                current = operation;
                starting = true;
            }
            boolean started = false;
            boolean failed = false;
            boolean waiting = false;
            try {
                // A device that is not connected fails the operation without calling start().
                started = service.isDeviceConnected(operation.gatt.getDevice()) && operation.start();
            } catch (RuntimeException e) {
                Log.e("Variable-SDK", "gatt operation failed to start", e);
            } finally {
                synchronized (LOCK) {
                    starting = false;
                    // If current changed while start() ran, the answer already completed it or
                    // cancel() failed it, so it is neither watched nor failed here.
                    if (current == operation) {
                        if (started) {
                            // expire() ignores the operation if it completed before the timeout.
                            watchdog.schedule(() -> expire(operation), OPERATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                            waiting = true;
                        } else {
                            current = null;
                            failed = true;
                        }
                    }
                }
            }
            // After a failure, or an answer that came during start(), the loop starts the next
            // queued operation.
            if (waiting) return;
            if (failed) operation.fail();
        }
    }

    private static void expire(Operation operation) {
        synchronized (LOCK) {
            // The operation was already completed or cancelled.
            if (current != operation) return;
            current = null;
        }
        Log.w("Variable-SDK", "gatt operation timed out");
        operation.fail();
        next();
    }
}
