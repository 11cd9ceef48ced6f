/*
 * Drives a spectrophotometer over Bluetooth LE. A scan request stores the caller's listeners and
 * mode, then writes the mode to the SPECTRAL_SCAN characteristic. The device's answer arrives as a
 * SpectralScanEvent on a background thread, is turned into a ColorScan and handed to dispatch,
 * which calls back through ThreadMarshaller. The listener fields hold one request at a time and
 * are cleared after each result, scan error or connection change, so a request gets at most one
 * callback. Calibration state comes from scan counts read once during init.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.VTensorFlow;
import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Objects;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Consumer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A class that wraps a device exposing the SpectroPrint Bluetooth interface and provides methods
 * to interact with the device.
 */
public class SpectroPrintColorInstrument extends AbstractColorInstrument {

  private static final boolean VERBOSE = true;
  /**
   * Bit flags for the config argument of createColorScan and computeSpectrum, with values 16, 8
   * and 4, so they can be OR-ed together; the scan handler here passes only FLAG_LED_CORRECTION.
   */
  public static int FLAG_EXIT_TENSOR_FLOW_BEFORE_CORRECTION = 1 << 4;
  public static int FLAG_EXIT_TENSOR_FLOW_AFTER_CORRECTION = 1 << 3;
  public static int FLAG_LED_CORRECTION = 1 << 2;
  /**
   * Stays null when init finds no count characteristic or gets no reply, which makes isCalibrated
   * return false and getScanCounts return null.
   */
  private ScanCount scanCounts;
  protected OnColorCaptureListener mOnColorCaptureEventListener;
  protected OnErrorListener mOnColorCaptureErrorListener;
  /**
   * Set by requestColorScan, then taken and cleared by the SpectralScanEvent handler, so a scan
   * event with no pending request sees a null mode.
   */
  private MeasurementModes mCaptureMode;

  SpectroPrintColorInstrument(BluetoothDevice device, BluetoothLeService bluetoothLeService) {
    super(device, bluetoothLeService);
  }

  private static void log(String message) {
    if (VERBOSE) {
      Log.d("Variable-SDK", message);
    }
  }

  @Override
  void init(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorListener) {
    // The scan counts are read off the main thread before the device is reported ready; firmware
    // without the characteristic, or no answer, leaves them unknown without waiting for a read.
    CompletableFuture.runAsync(() -> {
      BlueGeckoController controller = mService.requireBle(getPeripheral());
      byte[] scanCountBytes = controller.has(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS)
        ? controller.get(BluetoothLeService.Characteristics.SPECTRO_SCAN_COUNTS, READ_TIMEOUT_MS) : null;
      if (scanCountBytes != null) {
        SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(getPeripheral(), scanCountBytes);
        // SpectroScanCountEvent parses the raw bytes into the lifetime count and the count at the
        // last calibration.
        scanCounts = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());
      }
      ThreadMarshaller.dispatch(() -> {
        connectionListener.onStateChange(5, 6, null);
        connectionListener.onDeviceReady(this);
      });
    });
  }

  @Override
  public void requestCalibration(OnColorCaptureListener listener, OnErrorListener onErrorListener) {
    // Calibration is a plain scan in the default mode; getCalibrationScanCount reports three such
    // scans.
    requestColorScan(listener, onErrorListener);
  }

  @Override
  public boolean isCalibrated() {
    if (scanCounts == null) {
      return false;
    }
    // Calibrated while at most 1000 scans have run since the last calibration: lifetime 1500 with
    // last calibration at 600 gives 900, so true; lifetime 1700 gives 1100, so false.
    return scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount()
      <= (1000);
  }

  @Override
  protected <T extends ColorScan> void validateAndCalibrate(Collection<T> scans)
    throws VariableException {

  }

  @Override
  public ScanCount getScanCounts() {
    return scanCounts;
  }

  @Override
  public void requestColorScan(OnColorCaptureListener listener, OnErrorListener onErrorListener) {
    // Defaults to measurement mode m2.
    requestColorScan(MeasurementModes.m2, listener, onErrorListener);
  }

  @Override
  public void requestColorScan(MeasurementModes mode, OnColorCaptureListener listener,
                               OnErrorListener onErrorListener) {
    // A second request before the first result overwrites these listeners, so only the latest
    // caller is answered.
    mOnColorCaptureEventListener = listener;
    mOnColorCaptureErrorListener = onErrorListener;
    mCaptureMode = mode;
    // The mode's ordinal is sent as a single byte, so what the device receives depends on the
    // enum's declaration order.
    mService.writeCharacteristic(getPeripheral(),
      BluetoothLeService.Characteristics.SPECTRAL_SCAN, new byte[]{(byte) mode.ordinal()});
  }

  private void writeCalibrationSenseValues(float[] values) {
    ByteBuffer buffer = ByteBuffer.wrap(new byte[values.length * 2]);
    for (float value : values) {
      double cal = (value - 0.2) * ((1 << 16) - 1);
      buffer.putChar((char) (int) Math.round(cal));
    }
    mService.writeCharacteristic(getPeripheral(), BluetoothLeService.Characteristics.CALIBRATION_CORRECTION_FACTOR,
      buffer.array());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BluetoothErrorCodeEvent event) {
    // Other device error codes are ignored here and leave a pending request in place.
    if (!event.isScanError()) {
      return;
    }
    final OnErrorListener listener = mOnColorCaptureErrorListener;
    if (listener != null) {
      listener.onError(new VariableException(9016, "failed to scan"));
    }

    mOnColorCaptureErrorListener = null;
    mOnColorCaptureEventListener = null;
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConnectionStateChangedEvent event) {
    super.onEvent(event);

    // Any connection state change, whatever the new state, fails the pending request with 9900
    // after the base class has handled the event.
    final OnErrorListener listener = mOnColorCaptureErrorListener;
    if (listener != null) {
      listener.onError(new VariableException(9900, "device not connected"));
    }

    mOnColorCaptureErrorListener = null;
    mOnColorCaptureEventListener = null;
  }

  protected ColorInstrumentColorScan createColorScan(float[] sense, MeasurementModes mode, Consumer<float[]> correction, long config) throws VariableException {
    // As written here, no scan is built: every call throws INCOMPATIBLE_MODE, which the
    // SpectralScanEvent handler passes on to the error listener.
    throw VariableException.INCOMPATIBLE_MODE;
  }

  protected double[] computeSpectrum(float[] sense, MeasurementModes mode, Consumer<float[]> correction, long config) {
    double[] spectralCurve = null;
    // Try-with-resources closes the Realm at the end of the block, so the stored module info is
    // read only inside it.
    try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
      ChromaModuleInfo info = realm.where(ChromaModuleInfo.class)
        .equalTo("serialNumber", getSerial())
        .findFirst();
      // A device with no stored module info for its serial fails here with a NullPointerException,
      // not a VariableException.
      Objects.requireNonNull(info);

      JsonObject spectroInfo = SpectroInfo.parseSpectroInfo(info);

      if (correction == null) {
        // With no correction supplied, the module's stored correction factors are used.
        correction = SpectroColorInstrument.getCorrectionFactorFunc(info.copyCorrectionFactor());
      }

      float[] spectralCurveF = VTensorFlow.runInference(Variable.instance()
          .getConfiguration()
          .getApplicationContext(),
        SpectroInfo.requireNativeModels(spectroInfo), sense, correction, config);

      spectralCurve = new double[spectralCurveF.length];
      // Widens the float curve produced by inference to doubles, element by element.
      for (int i = 0; i < spectralCurve.length; i++) {
        spectralCurve[i] = spectralCurveF[i];
      }
    }
    return spectralCurve;
  }

  @Override
  protected int getCalibrationScanCount() {
    return 3;
  }

  protected void dispatch(ColorScan result, VariableException e) {
    ThreadMarshaller.dispatch(() -> {
      // A result or error that arrives with no listener registered is dropped.
      if (result != null && mOnColorCaptureEventListener != null) {
        if (result.getSpectralCurve() != null) {
          mOnColorCaptureEventListener.onSpectrumCapture(this, result);
        } else {
          mOnColorCaptureEventListener.onColorCapture(this, result);
        }
      } else if (e != null && mOnColorCaptureErrorListener != null) {
        mOnColorCaptureErrorListener.onError(e);
      }
      // Both listeners are cleared even when nothing was delivered, so the request ends either
      // way.
      mOnColorCaptureErrorListener = null;
      mOnColorCaptureEventListener = null;
    });
  }

  /**
   * Runs on an EventBus background thread; the local lifetime count is raised before the scan is
   * built, so isCalibrated sees it at once.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(SpectralScanEvent event) {
    if (scanCounts != null) {
      scanCounts.incrementLifetimeScanCount();
    }

    ColorScan result = null;
    VariableException error = null;
    try {
      MeasurementModes mode = mCaptureMode;
      mCaptureMode = null;

      result = createColorScan(event.getSenseValues(), mode, null, FLAG_LED_CORRECTION);
    } catch (VariableException e) {
      error = e;
    }
    dispatch(result, error);
  }
}
