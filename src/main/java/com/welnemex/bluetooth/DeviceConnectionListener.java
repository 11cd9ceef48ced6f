/*
 * Callbacks for connection state changes and for a device becoming ready.
 */
package com.welnemex.bluetooth;

public interface DeviceConnectionListener {

    void onStateChange(int previousState, int currentState, Object object);

    void onDeviceReady(ColorInstrument device);
}
