/*
 * Builds a ChromaDevice message with one calibration whose batch holds the given adjustment
 * methods, and wraps it in ChromaModuleInfo. It then reads L after the parsed method adjusts a
 * neutral grey of L 50. The test tells which method was kept from that L.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;

import com.welnemex.bluetooth.InternalChromaDeviceMessage.Batch;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import org.junit.Test;

/** The adjustment method a device message's record keeps, as the tristimulus readings use it. */
public class ChromaModuleInfoTest {
    private static final Lab GREY = new Lab(50, 0, 0, Illuminants.D50, Observer.TWO_DEGREE);

    private static ChromaDevice.AdjustmentMethod method(String texture, int priority, String data) {
        return ChromaDevice.AdjustmentMethod.newBuilder().setPhysicalTextureType(texture).setPriority(priority)
                .setAdjustmentMethodData(data).build();
    }

    private static double adjustedL(ChromaDevice.AdjustmentMethod... methods) {
        Batch.Builder batch = Batch.newBuilder().setBatchNumber(1);
        for (ChromaDevice.AdjustmentMethod method : methods) batch.addAdjustmentMethods(method);
        ChromaModuleInfo info = new ChromaModuleInfo(ChromaDevice.newBuilder().setChromaModel("1.0").setSerial("4000001")
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder().setPriority(1).setBatch(batch)).build());
        return info.parseAdjustmentMethod().adjust(GREY, Observer.TWO_DEGREE).getL();
    }

    @Test
    public void keepsTheHighestPriorityMethodWithATextureElseAdjustsNothing() {
        // Identity weights with a bias of 10 on the first output would lift L from 50 to 60; the
        // table entry below adds dL 2 at the grey, giving 52.
        String plus10 = "{\"layers\":[{\"weights\":[[1,0,0],[0,1,0],[0,0,1]],\"biases\":[10,0,0]}]}";
        String plus2 = "[{\"L\":50,\"a\":0,\"b\":0,\"dL\":2,\"da\":0,\"db\":0}]";
        // 52, not 60: the priority-5 method has an empty texture and is passed over for the
        // textured "matte" one, although its priority is lower.
        assertEquals(52, adjustedL(method("", 5, plus10), method("matte", 1, plus2)), 1e-9);
        // A textured method at priority 0 is not kept, so L stays at 50 rather than 60.
        assertEquals(50, adjustedL(method("matte", 0, plus10)), 1e-9);
    }
}
