/*
 * Instruments that can report the batch of their module.
 */
package com.welnemex.bluetooth;

public interface BatchableInstrument {

    String getBatch();
}
