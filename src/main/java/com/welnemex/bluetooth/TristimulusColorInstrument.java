/*
 * Drives a tristimulus colorimeter over Bluetooth LE. init loads the stored module data for the
 * serial and reports either ready or an error. A calibration request clears the white-point ratios
 * and triggers a COLOR_SCAN read; validateAndCalibrate turns the first scan into per-channel
 * ratios against the factory white point. Later scans arrive as ScanEvent on the main thread, are
 * corrected with those ratios and the factory black point, and go to the single stored listener,
 * which is cleared after one callback. Mode-specific scan requests are always refused.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A class that wraps a device exposing the Tristimulus Bluetooth interface and provides methods
 * to interact with the device.
 */
public class TristimulusColorInstrument extends AbstractColorInstrument {

  /**
   * Per-channel factory white divided by measured white; null means uncalibrated, which blocks
   * requestColorScan and leaves ScanEvent values uncorrected.
   */
  private double[] whitePointRatio;
  private OnColorCaptureListener mOnColorCaptureEventListener;

  TristimulusColorInstrument(BluetoothDevice device, BluetoothLeService bluetoothLeService) {
    super(device, bluetoothLeService);
  }

  @Override
  public void init(String serial, DeviceConnectionListener connectionListener, OnErrorListener errorListener) {
    // Both outcomes are reported through ThreadMarshaller, and info is returned unchanged; the
    // cause of t is checked, so a VariableException wrapped by the future reaches errorListener as
    // itself.
    ColorScanUtility.getChromaModuleInfo(serial).handle((info, t) -> {
      if (t != null) {
        Log.e("Variable-SDK", "init failed " + serial, t);
        ThreadMarshaller.dispatch(() -> {
          final Throwable apiError = t.getCause();
          // A failure whose cause is not a VariableException reaches errorListener as 9009.
          if (apiError != null && apiError instanceof VariableException) {
            errorListener.onError((VariableException) t.getCause());
          } else {
            errorListener.onError(new VariableException(9009, "failed to load device data for " + serial, t));
          }
        });
      } else {
        ThreadMarshaller.dispatch(() -> {
          connectionListener.onStateChange(5, 6, null);
          connectionListener.onDeviceReady(this);
        });
      }
      return info;
    });
  }

  @Override
  public void requestCalibration(OnColorCaptureListener listener, OnErrorListener onErrorListener) {
    // Clearing the ratios first makes the next validateAndCalibrate skip black correction and
    // compute fresh ratios from the raw scan; no error listener is kept for this request.
    whitePointRatio = null;
    mOnColorCaptureEventListener = listener;
    // trigger calibration scan.
    mService.readCharacteristic(getPeripheral(),
      BluetoothLeService.Characteristics.COLOR_SCAN);
  }

  @Override
  public boolean isCalibrated() {
    return whitePointRatio != null;
  }

  @Override
  protected int getCalibrationScanCount() {
    return 1;
  }

  @Override
  protected <T extends ColorScan> void validateAndCalibrate(Collection<T> scans)
    throws VariableException {
    ChromaModuleInfo chromaModuleInfo = getChromaModuleInfo();
    if (chromaModuleInfo == null) {
      throw new VariableException(9009, "missing locally stored data");
    }

    // Only the first scan is used, which with getCalibrationScanCount at 1 is the whole set; an
    // empty collection throws NoSuchElementException.
    double[] sense = scans.iterator().next().getRawColor();

    // When ratios already exist, the sense is first black-corrected and divided by the old ratios,
    // written into the array that getRawColor returned.
    if (whitePointRatio != null) {
      // perform black calibration.
      sense[0] = (sense[0] - chromaModuleInfo.getFactoryBlackPoint().get(0)) / whitePointRatio[0];
      sense[1] = (sense[1] - chromaModuleInfo.getFactoryBlackPoint().get(1)) / whitePointRatio[1];
      sense[2] = (sense[2] - chromaModuleInfo.getFactoryBlackPoint().get(2)) / whitePointRatio[2];
    }

    // perform white calibration.
    double[] ratio = new double[sense.length];
    RealmList<Double> factoryWhitePoint = getChromaModuleInfo().getFactoryWhitePoint();
    for (int i = 0; i < sense.length; i++) {
      // Each ratio must lie within 0.1 to 2.0: factory white 90 over sense 100 gives 0.9 and
      // passes, while over sense 30 it gives 3.0 and fails, leaving the device uncalibrated.
      ratio[i] = factoryWhitePoint.get(i) / sense[i];
      if (ratio[i] < 0.1d || ratio[i] > 2.0d) {
        whitePointRatio = null;
        throw new VariableException(9009, "failed white point calibration");
      }
    }
    // Ratios are stored only after every channel passes.
    whitePointRatio = ratio;
  }

  @Override
  public void requestColorScan(OnColorCaptureListener listener, OnErrorListener onErrorListener) {
    if (whitePointRatio == null) {
      // Without an error listener, an uncalibrated request is dropped silently.
      if (onErrorListener != null) {
        Log.e("Variable-SDK", "requestColorScan must be called after calibration");
        onErrorListener.onError(new VariableException(9008, "Device not calibrated"));
      }
      return;
    }
    mOnColorCaptureEventListener = listener;
    // trigger scan.
    mService.readCharacteristic(getPeripheral(), BluetoothLeService.Characteristics.COLOR_SCAN);
  }

  @Override
  public void requestColorScan(MeasurementModes mode, OnColorCaptureListener listener,
                               OnErrorListener onErrorListener) {
    if (onErrorListener != null) {
      // The error is reported through ThreadMarshaller, not inside this call.
      ThreadMarshaller.dispatch(() -> {
        onErrorListener.onError(VariableException.INCOMPATIBLE_MODE);
      });
    }
  }

  private ChromaModuleInfo getChromaModuleInfo() {
    try (Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
      ChromaModuleInfo info = realm.where(ChromaModuleInfo.class)
        .equalTo("serialNumber", getSerial())
        .findFirst();
      if (info == null) {
        return null;
      }
      info.applyCalibrationItemFix();
      // copyFromRealm returns an unmanaged object that stays usable after the try block closes the
      // Realm; the method returns null when no record matches the serial.
      return realm.copyFromRealm(info);
    }
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConnectionStateChangedEvent event) {
    super.onEvent(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ScanEvent event) {
    Log.d("Variable-SDK", "Got ScanEvent");
    ChromaModuleInfo chromaModuleInfo = getChromaModuleInfo();
    double[] xyz = null;
    if (whitePointRatio == null) {
      xyz = new double[]{
        event.getX(),
        event.getY(),
        event.getZ()
      };
    }
    else {
      // Calibrated values are scaled by the ratio, have the black point subtracted and are clamped
      // at zero: X 50, ratio 0.9 and black 1 give 44.
      xyz = new double[]{
        Math.max(
          (event.getX() * whitePointRatio[0]) - chromaModuleInfo.getFactoryBlackPoint().get(0), 0),
        Math.max(
          (event.getY() * whitePointRatio[1]) - chromaModuleInfo.getFactoryBlackPoint().get(1), 0),
        Math.max(
          (event.getZ() * whitePointRatio[2]) - chromaModuleInfo.getFactoryBlackPoint().get(2), 0)
      };
    }

    if (mOnColorCaptureEventListener != null) {
      // Only model "4.0" yields a reading; any other model calls back with null.
      switch (chromaModuleInfo.getModel()) {
        case "4.0":
          mOnColorCaptureEventListener.onColorCapture(this,
            new ChromaReading.Radius(xyz, Observer.TWO_DEGREE, chromaModuleInfo, lastBatteryVoltage));
          break;
        default:
          System.out.print("Cannot build Color Reading from scan over bluetooth");
          mOnColorCaptureEventListener.onColorCapture(this, null);
          break;
      }
      mOnColorCaptureEventListener = null;
    }
  }

}
