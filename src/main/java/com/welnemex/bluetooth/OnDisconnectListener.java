/*
 * Callback receiving the Bluetooth device that disconnected.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnDisconnectListener {

    void onDisconnect(BluetoothDevice device);
}
