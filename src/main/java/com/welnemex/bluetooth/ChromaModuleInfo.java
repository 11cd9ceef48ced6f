/*
 * Stores one color-sensing device's calibration record in Realm, keyed by serial number, and turns
 * the stored protobuf and JSON payloads back into usable data. The constructor takes a device
 * message, picks the highest-priority calibration and adjustment method, and stores both as bytes
 * in a and c. It also derives the factory white and black points from the calibration JSON. Later
 * callers parse c into sample or reference matrices through the two nested Gson deserializers,
 * parse a into a color adjuster, or read fixed float ranges out of a. ensureDataSize pads a to
 * DATA_SIZE bytes, and applyCalibrationItemFix recomputes the points for older records; each
 * writes the object back in a device-scoped Realm transaction.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.RealmManager;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_welnemex_bluetooth_ChromaModuleInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Persisted under an explicit Realm table name, so the stored table name does not follow the Java
 * class name.
 */
@RealmClass(name = "__ChromaModuleInfo")
public class ChromaModuleInfo extends RealmObject implements com_welnemex_bluetooth_ChromaModuleInfoRealmProxyInterface {

  /**
   * Primary key: insertOrUpdate in ensureDataSize and applyCalibrationItemFix replaces the stored
   * row with the same serial.
   */
  @PrimaryKey
  String serialNumber;
  /**
   * Decimal string of the selected calibration's batch number, which the constructor requires to
   * be at least 1.
   */
  String batch;
  /**
   * Model string that setPointMembers switches on to decide which points come from the calibration
   * data.
   */
  String model;
  /**
   * Epoch milliseconds of the last point recomputation; the constructor leaves it at 0, so new
   * records count as older than the cutoff in applyCalibrationItemFix.
   */
  long lastUpdatedAt;
  /**
   * Three RGB sense components, read from the second-to-last calibration entry except on model
   * 1.0, where all are 0.
   */
  private RealmList<Double> whitepoint;
  /**
   * Three RGB sense components from the last calibration entry; all zero for models 1.0 through
   * 1.3.
   */
  private RealmList<Double> blackpoint;
  // serialized AdjustmentMethod message; the field name is a stored column name
  byte[] a;
  // serialized ChromaCalibration message; the field name is a stored column name
  private byte[] c;

  byte[] data;

  /**
   * Length that ensureDataSize pads a up to. The float readers take bytes 8 to 136 and 136 to 264
   * as 32 floats each, and bytes 264 to 280 as four ambient floats, so 280 is where that last
   * range ends.
   */
  static final int DATA_SIZE = 280;

  public ChromaModuleInfo() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Builds a record from a device message. Throws CalibrationException when the device has no
   * calibration, and DeviceBatchException when the chosen calibration has no batch number of 1 or
   * more.
   */
  ChromaModuleInfo(final InternalChromaDeviceMessage.ChromaDevice device) throws DeviceBatchException, CalibrationException {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$model(device.getChromaModel());
    realmSet$serialNumber(device.getSerial());
    final LinkedList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> calibrations = new LinkedList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration>(device.getCalibrationsList());
    final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration;
    // An ascending sort by priority puts the highest priority last. The sort is stable, so with
    // priorities 2, 7, 7 the second 7 in list order is picked.
    if (device.getCalibrationsCount() > 1) {
      Collections.sort(calibrations, (calibration1, calibration2) -> {
        return Integer.compare(calibration1.getPriority(), calibration2.getPriority());
      });
      calibration = calibrations.getLast();
    } else if (calibrations.size() == 1) {
      calibration = calibrations.getLast();
    } else {
      calibration = null;
    }
    if (calibration == null) {
      throw new CalibrationException(device.getSerial());
    } else if (calibration.getBatch() == null || calibration.getBatch().getBatchNumber() < 1) {
      throw new DeviceBatchException(device.getSerial());
    }
    InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod selected = null;
    // Starting at 0 means only methods with a positive priority can be selected. Because the test
    // is strict, the first method seen wins among equal priorities. With none selected, an empty
    // method is stored, which adjusts nothing.
    int lastPriority = 0;
    for (final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod adjustmentMethod : calibration.getBatch().getAdjustmentMethodsList()) {
      // A method with no physical texture type is never a candidate, whatever its priority.
      // Example: priorities 0, 3 (no texture), 2, 5 select the 5; with only 0 and 3 (no texture),
      // none is selected.
      if (adjustmentMethod.getPhysicalTextureType() == null || adjustmentMethod.getPhysicalTextureType().length() <= 0) {
        continue;
      }
      if (adjustmentMethod.getPriority() > lastPriority) {
        selected = adjustmentMethod;
        lastPriority = adjustmentMethod.getPriority();
      }
    }
    // The chosen method is kept as protobuf bytes; ensureDataSize later pads them with zeros to
    // DATA_SIZE.
    realmSet$a((selected != null ? selected : InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.getDefaultInstance()).toByteArray());
    realmSet$batch(String.valueOf(calibration.getBatch().getBatchNumber()));
    // The JSON is parsed here only to derive the points; the whole calibration message goes into c
    // and is reparsed on demand.
    final JsonArray calibrationContent = new Gson().fromJson(calibration.getDataJson(), JsonArray.class);
    realmSet$c(calibration.toByteArray());
    setPointMembers(calibrationContent);
  }

  /**
   * Fills both point lists from the calibration JSON array, taking its last two entries as the
   * factory white and black readings. Example: with five entries, white comes from index 3 and
   * black from index 4. Sense values go through getAsLong, so a fractional value loses its
   * fraction before the cast to double.
   */
  private void setPointMembers(JsonArray calibrationContent) {
    switch (realmGet$model()) {
      // Model 1.0 takes nothing from the data; both points are zero.
      case "1.0":
        realmSet$blackpoint(new RealmList<>((double) 0, (double) 0, (double) 0));
        realmSet$whitepoint(new RealmList<>((double) 0, (double) 0, (double) 0));
        break;
      case "1.1":
      case "1.2":
      case "1.3":
        final JsonObject factoryWhite1 = calibrationContent.get(calibrationContent.size() - 2).getAsJsonObject();
        realmSet$whitepoint(new RealmList<>(
            (double) factoryWhite1.get("redSense").getAsLong(),
            (double) factoryWhite1.get("greenSense").getAsLong(),
            (double) factoryWhite1.get("blueSense").getAsLong()));
        realmSet$blackpoint(new RealmList<>((double) 0, (double) 0, (double) 0));
        break;
      case "2.0":
      case "2.1":
      case "3.0":
      case "3.01.00":
      case "4.0":
      // The listed models and any unrecognized model share this branch and read both points.
      default:
        final JsonObject factoryWhite = calibrationContent.get(calibrationContent.size() - 2).getAsJsonObject();
        realmSet$whitepoint(new RealmList<>(
            (double) factoryWhite.get("redSense").getAsLong(),
            (double) factoryWhite.get("greenSense").getAsLong(),
            (double) factoryWhite.get("blueSense").getAsLong()
        ));
        final JsonObject factoryBlack = calibrationContent.get(calibrationContent.size() - 1).getAsJsonObject();
        realmSet$blackpoint(new RealmList<>(
            (double) factoryBlack.get("redSense").getAsLong(),
            (double) factoryBlack.get("greenSense").getAsLong(),
            (double) factoryBlack.get("blueSense").getAsLong()
        ));
        break;
    }
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(), "serial=%s batch=%s model=%s", getSerialNumber(), getBatch(), getModel());
  }

  /**
   * Rebuilds the color adjuster from the stored method bytes. The method's JSON is first read as
   * NeuralNetworkData; only when that gives null is the same text read as an array of lookup-table
   * items. Returns null when the bytes are not a valid AdjustmentMethod.
   */
  ColorAdjuster parseAdjustmentMethod() {
    try {
      final InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod adjustmentMethod = InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.parseFrom(this.realmGet$a());
      final Gson gson = new Gson();
      final ColorAdjuster neuralNetworkData = gson.fromJson(
          adjustmentMethod.getAdjustmentMethodData(),
          NeuralNetworkData.class);
      if (neuralNetworkData != null) {
        return neuralNetworkData;
      } else {
        final NearestNeighbor.LookupTableItem[] lookupTable = gson.fromJson(
            adjustmentMethod.getAdjustmentMethodData(),
            NearestNeighbor.LookupTableItem[].class);
        final ArrayList<NearestNeighbor.LookupTableItem> table = new ArrayList<>();
        // Empty data gives no table; the empty lookup table leaves colors unadjusted.
        if (lookupTable != null) {
          Collections.addAll(table, lookupTable);
        }
        return new NearestNeighbor(table);
      }
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns exactly parseLimit rows of red, green and blue sense values from the stored
   * calibration JSON, or null when c does not parse.
   */
  double[][] parseCalibrationItems(final int parseLimit) {
    try {
      final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration chromaCalibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(this.realmGet$c());
      final Gson deserializer = new GsonBuilder().registerTypeAdapter(double[][].class, new CalibrationContentDeserializer(parseLimit))
          .create();
      return deserializer.fromJson(chromaCalibration.getDataJson(), double[][].class);
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the reference colors from the calibration's reference JSON as one row per chart color,
   * or null when c does not parse.
   */
  double[][] parseReferenceItems() {
    try {
      final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration chromaCalibration = InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(this.realmGet$c());
      final Gson gson = new GsonBuilder().registerTypeAdapter(double[][].class, new ReferenceCalibrationDeserializer()).create();
      return gson.fromJson(chromaCalibration.getCalColorSetReferenceDataJson(), double[][].class);
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
    }
    return null;
  }

  byte[] getAdjustmentMethod() {
    return realmGet$a();
  }

  public RealmList<Double> getFactoryWhitePoint() {
    return realmGet$whitepoint();
  }

  /**
   * True when any white or black component is negative, which is the condition
   * applyCalibrationItemFix repairs.
   */
  private boolean shouldApplyCalibrationFix() {
    for (final double val : (RealmList<Double>) realmGet$whitepoint()) {
      if (val < 0) {
        return true;
      }
    }

    for (final double val : (RealmList<Double>) realmGet$blackpoint()) {
      if (val < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recomputes both points from the stored calibration JSON, but only for records last updated
   * before the cutoff whose points hold a negative component. It then stamps lastUpdatedAt with
   * the current time, so later calls skip the record, and writes it back by serial number. When c
   * fails to parse, the transaction body does nothing further.
   */
  void applyCalibrationItemFix() {
    // Date takes years counted from 1900
    if (realmGet$lastUpdatedAt() < new Date(2019 - 1900, 10, 6).getTime()) {
      if (shouldApplyCalibrationFix()) {
        // try-with-resources closes this Realm instance once the transaction has finished.
        try (final Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
          realm.executeTransaction(r -> {
            try {
              final InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration chromaCalibration =
                  InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(this.realmGet$c());
              final Gson deserializer = new Gson();
              JsonArray calibrationContent = deserializer.fromJson(chromaCalibration.getDataJson(), JsonArray.class);
              setPointMembers(calibrationContent);
              realmSet$lastUpdatedAt(System.currentTimeMillis());
              r.insertOrUpdate(this);
            } catch (IOException e) {
            }
          });
        }
      }
    }
  }

  public RealmList<Double> getFactoryBlackPoint() {
    return realmGet$blackpoint();
  }

  public String getSerialNumber() {
    return realmGet$serialNumber();
  }

  public String getBatch() {
    return realmGet$batch();
  }

  public String getModel() {
    return realmGet$model();
  }

  /**
   * Reads 32 floats from bytes 8 to 136 of the method bytes in ByteBuffer's default big-endian
   * order. Returns null when no bytes are stored.
   */
  public float[] copyFieldCalibrationSenseValues() {
    final byte[] fieldCalibrationSenseValue = getAdjustmentMethod();
    if (fieldCalibrationSenseValue == null) {
      Log.w("Variable-SDK", "unable to get field calibration sense values.... logical condition failed");
      return null;
    }
    final float[] floats = new float[32];

    final ByteBuffer wrapped = ByteBuffer.wrap(fieldCalibrationSenseValue, 8, 128);
    wrapped.asFloatBuffer().get(floats);
    return floats;
  }

  /**
   * Reads the same 32 floats as copyFieldCalibrationSenseValues, mapped from a 0 to 65535 range
   * onto 0.2 to 1.2.
   */
  public float[] copyScaledFieldCalibrationSenseValues() {
    final byte[] fieldCalibrationSenseValue = getAdjustmentMethod();
    if (fieldCalibrationSenseValue == null) {
      Log.w("Variable-SDK", "unable to get field calibration sense values.... logical condition failed");
      return null;
    }
    final float[] floats = new float[32];

    final ByteBuffer wrapped = ByteBuffer.wrap(fieldCalibrationSenseValue, 8, 128);
    wrapped.asFloatBuffer().get(floats);
    for (int i = 0; i < floats.length; i++) {
      // Example: 32767.5 becomes 0.7, and 65535 becomes 1.2.
      floats[i] = 0.2F + (floats[i] / 65535.0F);
    }
    return floats;
  }

  /**
   * Returns four ambient floats from bytes 264 to 280, but only when the stored bytes are longer
   * than DATA_SIZE. At 280 bytes or fewer, all four are 0.9.
   */
  public float[] copyAmbientFieldCalibrationSenseValues() {
    final byte[] fieldCalibrationSenseValue = getAdjustmentMethod();
    final float[] floats = new float[4];
    if (fieldCalibrationSenseValue.length <= DATA_SIZE) {
      Arrays.fill(floats, 0.9F);
    } else {
      // four floats take 16 bytes
      ByteBuffer wrapped = ByteBuffer.wrap(fieldCalibrationSenseValue,
          264,
          16);
      wrapped.asFloatBuffer().get(floats);
    }

    return floats;

  }

  /**
   * Reads the 32 floats at bytes 136 to 264, directly after the sense values. Returns null when no
   * bytes are stored.
   */
  public float[] copyCorrectionFactor() {
    if (getAdjustmentMethod() == null) {
      Log.w("Variable-SDK", "Unable to parseCorrectionFactor logical condition failed");
      return null;
    }
    final float[] floats = new float[32];

    final ByteBuffer wrapped = ByteBuffer.wrap(getAdjustmentMethod(), 136, 128);
    wrapped.asFloatBuffer().get(floats);
    return floats;
  }

  /**
   * Pads the method bytes with trailing zeros to DATA_SIZE and saves the record; arrays already
   * that long are left as they are and nothing is written. A null value becomes 279 zero bytes,
   * which is short, so it is padded to 280 and stored like any other short array.
   */
  public void ensureDataSize() {
    byte[] data;
    byte[] fieldCalibrationSenseValue = getAdjustmentMethod();
    if (fieldCalibrationSenseValue == null) {
      data = new byte[DATA_SIZE - 1];
    } else {
      data = fieldCalibrationSenseValue;
    }
    if (data.length < DATA_SIZE) {
      data = Arrays.copyOf(data, DATA_SIZE);
      realmSet$a(data);
      try (final Realm realm = Realm.getInstance(RealmManager.getDeviceConfiguration())) {
        realm.executeTransaction(r -> {
          r.insertOrUpdate(this);
        });
      }
    }
  }

  /**
   * Turns the calibration JSON array into a fixed parseLimit-by-3 matrix of red, green and blue
   * sense values.
   */
  private static class CalibrationContentDeserializer implements JsonDeserializer<double[][]> {

    private final int parseLimit;

    private CalibrationContentDeserializer(int parseLimit) {
      this.parseLimit = parseLimit;
    }

    @Override
    public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      final JsonArray jsonArray = json.getAsJsonArray();
      // Rows past the end of the JSON stay zero, and entries beyond parseLimit are ignored. With
      // parseLimit 4 and 6 entries, only the first 4 are read; with 2 entries, rows 2 and 3 remain
      // 0, 0, 0.
      final double[][] values = new double[parseLimit][3];
      int i = 0;
      for (final JsonElement jsonElement : jsonArray) {
        if (i == parseLimit) {
          break;
        }
        values[i][0] = jsonElement.getAsJsonObject().get("redSense").getAsLong();
        values[i][1] = jsonElement.getAsJsonObject().get("greenSense").getAsLong();
        values[i][2] = jsonElement.getAsJsonObject().get("blueSense").getAsLong();

        i++;
      }
      return values;
    }
  }

  /**
   * Reads the xyz_d50 array of the given object into one row per color; each row holds three
   * values copied in order.
   */
  private static class ReferenceCalibrationDeserializer implements JsonDeserializer<double[][]> {

    @Override
    public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      final JsonArray jsonArray = json.getAsJsonObject().getAsJsonArray("xyz_d50");
      final double[][] values = new double[jsonArray.size()][3];
      for (int i = 0; i < jsonArray.size(); i++) {
        final JsonArray colorChartValues = jsonArray.get(i).getAsJsonArray();
        for (int j = 0; j < colorChartValues.size(); j++) {
          values[i][j] = colorChartValues.get(j).getAsDouble();
        }
      }
      return values;
    }
  }

  /**
   * Field accessors in the Realm proxy-interface form. The rest of the class goes through these
   * rather than the fields, and on a managed proxy they read and write the stored columns.
   */
  @Override
  public byte[] realmGet$a() {
    return this.a;
  }

  @Override
  public void realmSet$a(byte[] value) {
    this.a = value;
  }

  @Override
  public String realmGet$batch() {
    return this.batch;
  }

  @Override
  public void realmSet$batch(String value) {
    this.batch = value;
  }

  @Override
  public RealmList realmGet$blackpoint() {
    return this.blackpoint;
  }

  @Override
  public void realmSet$blackpoint(RealmList value) {
    this.blackpoint = value;
  }

  @Override
  public byte[] realmGet$c() {
    return this.c;
  }

  @Override
  public void realmSet$c(byte[] value) {
    this.c = value;
  }

  @Override
  public byte[] realmGet$data() {
    return this.data;
  }

  @Override
  public void realmSet$data(byte[] value) {
    this.data = value;
  }

  @Override
  public long realmGet$lastUpdatedAt() {
    return this.lastUpdatedAt;
  }

  @Override
  public void realmSet$lastUpdatedAt(long value) {
    this.lastUpdatedAt = value;
  }

  @Override
  public String realmGet$model() {
    return this.model;
  }

  @Override
  public void realmSet$model(String value) {
    this.model = value;
  }

  @Override
  public String realmGet$serialNumber() {
    return this.serialNumber;
  }

  @Override
  public void realmSet$serialNumber(String value) {
    this.serialNumber = value;
  }

  @Override
  public RealmList realmGet$whitepoint() {
    return this.whitepoint;
  }

  @Override
  public void realmSet$whitepoint(RealmList value) {
    this.whitepoint = value;
  }
}
