// Stands in for a Bluetooth LE colour instrument (ColorMuse, Spectro, ColorMuse Pro, SpectroPrint,
// ColorMuse 2), which cannot be had here. install() advertises it to Robolectric's LE scanner
// (family service UUID, name "<family> <serial>"); ShadowInstrumentGatt then answers its GATT
// traffic, in the byte layouts of read() and write() below. Scans measure the colour it was given (or the
// white calibration tile while the cap is closed, or a verification tile), computed so that the
// SDK's conversions on the stored device data read that colour back.
package com.welnemex.stubs.instrument;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.welnemex.bluetooth.InstrumentOptics;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.BluetoothLeService.GattServices;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Instrument {
    public static final int COLOR_MUSE = 0, SPECTRO = 2, COLOR_MUSE_PRO = 3, SPECTRO_PRINT = 4, COLOR_MUSE_2 = 7;
    private static final int SENSE_COUNT = 31;
    /**
     * These dark counts and the ambient offset below are fixed, so two rapid scans of the same
     * reflectance give identical bytes, where a real optical sensor's counts vary with light and
     * noise.
     */
    private static final int[] DARK = {210, 215, 205, 220};
    private static final int AMBIENT_LIGHT = 800;
    private static final Map<String, Instrument> installed = new ConcurrentHashMap<>();

    private final int type;
    private final String serial;
    private final BluetoothDevice device;
    private volatile ShadowInstrumentGatt gatt;
    private LabColor color;
    private double[] spectrum;
    private String tile;
    private boolean capClosed;
    private boolean failNextScan;
    private double gloss;
    private long lifetimeScans = 120;
    private long lastCalibrationScans = 100;
    private byte[] calibration;

    private Instrument(int type, String serial, BluetoothDevice device) {
        this.type = type;
        this.serial = serial;
        this.device = device;
    }

    /**
     * Advertises an instrument of the family (device type 0, 2, 3, 4 or 7) whose scans read color
     * (any illuminant and observer; the SDK reports D50 2°). Bluetooth must be enabled.
     */
    public static Instrument install(int type, String serial, LabColor color) {
        Instrument instrument = install(type, serial);
        instrument.setColor(color);
        return instrument;
    }

    /**
     * As above, with the sample's reflectance at 400, 410, ... 700 nm (0..1).
     */
    public static Instrument install(int type, String serial, double[] reflectance) {
        Instrument instrument = install(type, serial);
        instrument.setSpectrum(reflectance);
        return instrument;
    }

    private static Instrument install(int type, String serial) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = String.format("C0:4E:30:%02X:%02X:%02X", type, installed.size() / 256, installed.size() % 256);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        String name = familyName(type) + " " + serial;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        Instrument instrument = new Instrument(type, serial, device);
        installed.put(address, instrument);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(service(type), name));
        // Signal strength is fixed at -55 minus the number installed (for example -56 for the
        // first instrument), where a real radio's signal strength fluctuates.
        ScanResult result = new ScanResult(device, record, -55 - installed.size(), SystemClock.elapsedRealtimeNanos());
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).addScanResult(result);
        return instrument;
    }

    /**
     * Forgets every installed instrument (Robolectric resets the scanner itself between tests).
     */
    public static void reset() {
        installed.clear();
    }

    static Instrument at(String address) {
        return installed.get(address);
    }

    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public synchronized void setColor(LabColor color) {
        this.color = color;
        this.spectrum = null;
        this.tile = null;
    }

    public synchronized void setSpectrum(double[] reflectance) {
        this.spectrum = reflectance.clone();
        this.color = new SpectralCurve(this.spectrum, 400, 10).toLab(Illuminants.D50, Observer.TWO_DEGREE);
        this.tile = null;
    }

    /**
     * Presents a verification tile of the device data ("white", "green", "blue") until the next
     * setColor/setSpectrum.
     */
    public synchronized void setTile(String name) {
        this.tile = name;
    }

    /**
     * A closed cap puts the white calibration tile under the optics and keeps ambient light out.
     */
    public synchronized void setCap(boolean closed) {
        this.capClosed = closed;
    }

    /**
     * The gloss under the optics (0 until set) that spectral scans report where the device data has
     * a gloss space.
     */
    public synchronized void setGloss(double gloss) {
        this.gloss = gloss;
    }

    public synchronized void setScanCounts(long lifetime, long lastCalibration) {
        this.lifetimeScans = lifetime;
        this.lastCalibrationScans = lastCalibration;
    }

    /**
     * The next spectral scan fails with an ERROR_NOTIFICATION instead of a result.
     */
    public synchronized void failNextScan() {
        this.failNextScan = true;
    }

    public void pressButton() {
        later(() -> notifyHost(Characteristics.BUTTON, new byte[]{1}));
    }

    /**
     * The instrument drops the link (switched off, out of range).
     */
    public void dropConnection() {
        later(() -> {
            ShadowInstrumentGatt current = gatt;
            if (current != null) current.drop();
        });
    }

    void attach(ShadowInstrumentGatt gatt) {
        this.gatt = gatt;
    }

    private void notifyHost(String uuid, byte[] value) {
        ShadowInstrumentGatt current = gatt;
        if (current != null) current.notify(uuid, value);
    }

    private boolean isSpectral() {
        return type != COLOR_MUSE;
    }

    BluetoothGattService offerService() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(service(type)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        offer(service, Characteristics.SERIAL, read);
        offer(service, Characteristics.FIRMWARE_VERSION, read);
        offer(service, Characteristics.BATTERY, read);
        offer(service, Characteristics.STATUS_CHARGING, read);
        offer(service, Characteristics.CONNECTION_CONFIRM, write);
        offer(service, Characteristics.BUTTON, notify);
        offer(service, Characteristics.ERROR_NOTIFICATION, notify);
        if (isSpectral()) {
            offer(service, Characteristics.SPECTRAL_SCAN, write | notify);
            offer(service, Characteristics.SPECTRO_SCAN_COUNTS, read);
            offer(service, Characteristics.CALIBRATION_CORRECTION_FACTOR, read | write);
            if (type != SPECTRO_PRINT) offer(service, Characteristics.RAPID_SCAN, write | notify);
        } else {
            offer(service, Characteristics.COLOR_SCAN, read);
        }
        return service;
    }

    private static void offer(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    synchronized byte[] read(String uuid) {
        switch (uuid) {
            case Characteristics.SERIAL:
                return (serial + ";" + model(type)).getBytes(StandardCharsets.UTF_8);
            case Characteristics.FIRMWARE_VERSION:
                return "v2.1.0".getBytes(StandardCharsets.UTF_8);
            case Characteristics.BATTERY:
                // Battery reads always give 87 followed by 3950, and charging reads always give 0,
                // where a real instrument's battery readings change with charge and use.
                return ByteBuffer.allocate(3).put((byte) 87).putShort((short) 3950).array();
            case Characteristics.STATUS_CHARGING:
                return new byte[]{0};
            case Characteristics.SPECTRO_SCAN_COUNTS:
                return ByteBuffer.allocate(8).putInt((int) lifetimeScans).putInt((int) lastCalibrationScans).array();
            case Characteristics.CALIBRATION_CORRECTION_FACTOR:
                return calibration != null ? calibration.clone() : factoryCalibration();
            case Characteristics.COLOR_SCAN:
                return colorScan();
            default:
                return null;
        }
    }

    synchronized void write(String uuid, byte[] value) {
        switch (uuid) {
            case Characteristics.SPECTRAL_SCAN:
                boolean fail = failNextScan;
                failNextScan = false;
                if (!fail) lifetimeScans++;
                byte[] result = fail ? null : spectralScan();
                later(() -> {
                    if (fail) notifyHost(Characteristics.ERROR_NOTIFICATION, new byte[]{1});
                    else notifyHost(Characteristics.SPECTRAL_SCAN, result);
                });
                break;
            case Characteristics.RAPID_SCAN:
                byte[] rapid = rapidScan();
                later(() -> notifyHost(Characteristics.RAPID_SCAN, rapid));
                break;
            case Characteristics.CALIBRATION_CORRECTION_FACTOR:
                calibration = value.clone();
                lastCalibrationScans = lifetimeScans;
                break;
            default:
                Log.d("Variable-SDK", "instrument " + serial + " took write " + uuid);
        }
    }

    /**
     * Reflectance under the optics, 31 bands from 400 nm.
     */
    private double[] reflectance() {
        String shown = capClosed ? "white" : tile;
        if (shown != null) {
            double[] tileReflectance = InstrumentOptics.verificationTile(serial, shown, SENSE_COUNT);
            if (tileReflectance != null) return tileReflectance;
        }
        if (spectrum == null) spectrum = spectrumOf(color);
        return spectrum;
    }

    /**
     * A smooth reflectance 1 / (1 + e^-(c0 + c1 x + c2 x^2)), x = (nm - 550) / 150, with the
     * color's Lab.
     */
    private static double[] spectrumOf(LabColor color) {
        double[] c = InstrumentOptics.solve(p -> InstrumentOptics.lab(new SpectralCurve(smooth(p), 400, 10)
                .toLab(color.getIlluminant(), color.getObserverAngle())), InstrumentOptics.lab(color), new double[3]);
        return smooth(c);
    }

    private static double[] smooth(double[] c) {
        double[] r = new double[SENSE_COUNT];
        for (int i = 0; i < r.length; i++) {
            double x = (i * 10 - 150) / 150.0;
            r[i] = 1 / (1 + Math.exp(-(c[0] + c[1] * x + c[2] * x * x)));
        }
        return r;
    }

    private float[] senseValues() {
        double[] r = reflectance();
        float[] gain = InstrumentOptics.spectralGain(serial, SENSE_COUNT);
        float[] sense = new float[SENSE_COUNT];
        for (int i = 0; i < sense.length; i++) sense[i] = (float) (r[i] / gain[i]);
        return sense;
    }

    private byte[] spectralScan() {
        float[] sense = senseValues();
        int ambient = type == SPECTRO_PRINT ? 0 : 4;
        ByteBuffer buffer = ByteBuffer.allocate(2 + 4 * (sense.length + ambient));
        buffer.put((byte) sense.length).put((byte) ambient);
        for (float v : sense) buffer.putFloat(v);
        float[] glossAmbient = ambient > 0 ? InstrumentOptics.glossAmbient(serial, sense, gloss) : null;
        for (int i = 0; i < ambient; i++) buffer.putFloat(glossAmbient != null ? glossAmbient[i] : (float) mean(reflectance()));
        return buffer.array();
    }

    private byte[] factoryCalibration() {
        ByteBuffer buffer = ByteBuffer.allocate(2 * SENSE_COUNT);
        boolean closed = capClosed;
        capClosed = true;
        float[] white = senseValues();
        capClosed = closed;
        for (float v : white) buffer.putChar((char) Math.max(0, Math.min(0xFFFF, Math.round((v - 0.2) * 0xFFFF))));
        return buffer.array();
    }

    private byte[] colorScan() {
        double[] raw = capClosed ? InstrumentOptics.factoryWhite(serial) : InstrumentOptics.tristimulusRaw(serial, color);
        if (raw == null) raw = new double[3];
        return ByteBuffer.allocate(12).putFloat((float) raw[0]).putFloat((float) raw[1]).putFloat((float) raw[2]).array();
    }

    private byte[] rapidScan() {
        double level = mean(reflectance());
        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 * DARK.length);
        buffer.put((byte) DARK.length);
        for (int dark : DARK) buffer.putChar((char) (dark + (capClosed ? 0 : AMBIENT_LIGHT)));
        for (int i = 0; i < DARK.length; i++) {
            buffer.putChar((char) (30000 * level * (1 + 0.05 * i) + DARK[i] + (capClosed ? 0 : AMBIENT_LIGHT)));
        }
        return buffer.array();
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double v : values) sum += v;
        return sum / values.length;
    }

    private static String service(int type) {
        switch (type) {
            case COLOR_MUSE: return GattServices.COLOR_MUSE;
            case SPECTRO: return GattServices.SPECTRO;
            case COLOR_MUSE_PRO: return GattServices.COLOR_MUSE_PRO;
            case SPECTRO_PRINT: return GattServices.SPECTRO_2;
            case COLOR_MUSE_2: return GattServices.COLOR_MUSE_2;
            default: throw new IllegalArgumentException("no colour instrument of type " + type);
        }
    }

    private static String model(int type) {
        switch (type) {
            case COLOR_MUSE: return "4.0";
            case SPECTRO: return "11.0";
            case COLOR_MUSE_PRO: return "12.0";
            case SPECTRO_PRINT: return "13.0";
            default: return "16.0";
        }
    }

    private static String familyName(int type) {
        switch (type) {
            case COLOR_MUSE: return "ColorMuse";
            case SPECTRO: return "Spectro";
            case COLOR_MUSE_PRO: return "ColorMuse Pro";
            case SPECTRO_PRINT: return "SpectroPrint";
            default: return "ColorMuse 2";
        }
    }

    /**
     * Flags, the complete 128-bit service UUID list and the complete local name.
     */
    private static byte[] advertisement(String serviceUuid, String name) {
        UUID uuid = UUID.fromString(serviceUuid);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array(), 0, 16);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }
}
