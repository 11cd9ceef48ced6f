/*
 * Callback reporting an instrument's dock and charging flags.
 */
package com.welnemex.bluetooth;

public interface OnChargingIndicationListener {

    void onChargingIndication(ColorInstrument instrument, boolean isDocked, boolean isCharging);
}
