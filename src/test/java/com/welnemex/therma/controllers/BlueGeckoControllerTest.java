package com.welnemex.therma.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.welnemex.stubs.instrument.Instrument;
import com.welnemex.stubs.instrument.ShadowInstrumentGatt;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The GATT rules the instruments rest on: link readiness, blocking reads, value routing, link loss. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstrumentGatt.class)
public class BlueGeckoControllerTest {
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(ConnectionStateChangedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(SpectroScanCountEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ButtonPressEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(BluetoothErrorCodeEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Instrument.reset();
    }

    @Test
    public void readsAndNotificationsFollowTheLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Instrument instrument = Instrument.install(Instrument.SPECTRO, "1112345", new double[31]);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        adapter.getBluetoothLeScanner().startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                service.newBluetoothDevice(result);
            }
        });
        BluetoothDevice device = instrument.getDevice();
        BlueGeckoController controller = service.getBleDevice(device);
        assertEquals(2, controller.getDeviceType());
        EventBus.getDefault().register(this);

        service.connectDevice(device);
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, ((ConnectionStateChangedEvent) events.get(0)).getState());
        assertTrue(controller.has(BluetoothLeService.Characteristics.SPECTRAL_SCAN));
        assertFalse(controller.has(BluetoothLeService.Characteristics.COLOR_SCAN));

        byte[] serial = controller.get(BluetoothLeService.Characteristics.SERIAL, 1000);
        assertEquals("1112345;11.0", new String(serial, StandardCharsets.UTF_8));
        instrument.setScanCounts(1060, 20);
        assertArrayEquals(new byte[]{0, 0, 4, 36, 0, 0, 0, 20}, controller.get(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS));
        SpectroScanCountEvent counts = (SpectroScanCountEvent) events.get(1);
        assertEquals(1060, counts.getLifetimeScanCount());
        assertEquals(20, counts.getLastCalibratedScanCount());

        instrument.pressButton();
        instrument.failNextScan();
        service.writeCharacteristic(device, BluetoothLeService.Characteristics.SPECTRAL_SCAN, " ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(device, ((ButtonPressEvent) events.get(2)).getDevice());
        assertTrue(((BluetoothErrorCodeEvent) events.get(3)).isScanError());

        instrument.dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, ((ConnectionStateChangedEvent) events.get(4)).getState());
        assertFalse(controller.isConnected());
        assertNull(controller.get(BluetoothLeService.Characteristics.SERIAL, 1000));
    }
}
