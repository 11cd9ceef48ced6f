/*
 * Holds one raw sense reading with its module's batch, model, serial and battery voltage, and
 * answers ColorScan queries from adjusted Lab colors that this class does not assign. It also
 * carries calibration math: normalising sense values to a stored white, a fixed non-linear channel
 * correction, a least-squares fit from sense to XYZ, and chromatic adaptation from the module's
 * reference light to D65 or D50. Subclasses shape that math by overriding getColorSetSize,
 * getLinearFitScanSize and getChromaReferenceLight, which return zero values here.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.XYZ;
import com.welnemex.util.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Basic implementation of {@link ColorScan} that implements
 * all of the interface methods.
 */
public class VTRGBCReading implements ColorScan {
  protected final String batch;
  protected final String model;
  protected final String serial;
  /**
   * Battery level measured in volts
   */
  private final float volts;
  protected final LinkedList<BatchedLabColor> batchedLabColors;
  /**
   * Color measured in the raw coordinates
   */
  private final double[] colorSense;
  /**
   * White sense used as the 100-percent scale in sense2ChromaXYZ; it holds zeros until
   * nonLinearSenseToXYZ sets it, and with zeros the division there is by zero.
   */
  protected double[] chromasWhiteSense = new double[3];
  protected LabColor adjustedLabColor;
  /**
   * Adjusted lab color for the ten degree observer
   */
  protected LabColor adjusted10DegreeLabColor;

  /**
   * A volts value of -1 marks a missing battery reading, which toMap then omits.
   */
  VTRGBCReading(double[] color, float volts, ChromaModuleInfo moduleInfo) {
    this.volts = volts;
    colorSense = color;
    batch = moduleInfo.getBatch();
    model = moduleInfo.getModel();
    serial = moduleInfo.getSerialNumber();
    batchedLabColors = new LinkedList<>();
  }

  /**
   * Chromatic adaptation from the reference light returned by getChromaReferenceLight() to D65 or,
   * when isD65 is false, to D50: mB * diag(cone ratios) * mA * XYZ.
   * Both white points are first mapped into cone space by mA.
   */
  protected double[] chroma2newLight(double X, double Y, double Z, boolean isD65){
    double D50[] = new double[] {0.96422, 1.0, 0.82521};
    double D65[] = new double[] {0.95047, 1.0,1.08883};
    double[] wpold;
    double[] wpnew;
    // mA is the Bradford cone-response matrix and mB is its inverse, so adaptation happens in cone
    // space and is then mapped back to XYZ.
    double mA[][] = new double[][]{{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135,  0.0367}, {0.0389, -0.0685,  1.0296}};
    double mB[][] =  new double[][]{{0.9869929, -0.1470543,  0.1599627}, {0.4323053,  0.5183603,  0.0492912}, {-0.0085287,  0.0400428,  0.9684867}};
    if (isD65){
      wpnew = D65;
    }
    else
    {
      wpnew = D50;
    }
    wpold = getChromaReferenceLight();
    wpold = Matrix.multiply(mA, wpold);
    wpnew = Matrix.multiply(mA, wpnew);
    // Each target white cone response is divided by that of the reference light; when the
    // reference light equals the target, this is the identity and XYZ comes back unchanged.
    double mAB[][] =  new double[][]{{wpnew[0]/wpold[0], 0.0, 0.0}, {0.0,  wpnew[1]/wpold[1],  0.0}, {0.0,  0.0,  wpnew[2]/wpold[2]}};
    double mTemp[][] = Matrix.multiply(mB, mAB);
    mTemp = Matrix.multiply(mTemp, mA);
    double[] newXYZ = new double[] {X,Y,Z};
    return Matrix.multiply(mTemp, newXYZ);
  }

  /**
   * Converts a raw color measurement to xyz color information.
   */
  protected double[] sense2ChromaXYZ(double[] rawColor, double[][] matrix) {
    double[] before = new double[3];
    double[] after = new double[3];

    before[0] = rawColor[0] * 100;
    before[1] = rawColor[1] * 100;
    before[2] = rawColor[2] * 100;
    // Dividing the scaled value by the white sense maps a reading equal to white to 100 on each
    // channel.
    after[0] = before[0] / chromasWhiteSense[0];
    after[1] = before[1] / chromasWhiteSense[1];
    after[2] = before[2] / chromasWhiteSense[2];

    double[] afterPostChromaNonLinCorrection = new double[3];
    //ChromaNL
    double ChromaNLCoefB = 0.0015;
    double ChromaNLCoefW = 0.0016;
    double ChromaNLCoefBK = -0.0007;
    double ChromaNLCoefWK = -0.0012;
    // Channels 0 and 2 get quadratic and cross terms while channel 1 passes through; with all
    // channels at 100, channel 0 becomes 100 − 15 + 7 = 92 and channel 2 becomes 100 − 16 + 12 =
    // 96.
    afterPostChromaNonLinCorrection[0] = after[0] - (after[0] * ChromaNLCoefB * after[0]) - (after[0] * ChromaNLCoefBK * after[1]);
    afterPostChromaNonLinCorrection[1] = after[1];
    afterPostChromaNonLinCorrection[2] = after[2] - (after[2] * ChromaNLCoefW * after[2]) - (after[1] * ChromaNLCoefWK * after[0]);

    // matrix must be 3 by 3, such as the one from createSense2XYZMatrix, mapping corrected sense
    // to XYZ.
    return Matrix.multiply(matrix,afterPostChromaNonLinCorrection);
  }


  protected int getColorSetSize() {
    return 0;
  }

  protected int getLinearFitScanSize() {
    return 0;
  }

  protected double[][] nonLinearSenseToXYZ(double[][] calibrationSense, double[][] calibrationXYZ) {
    double[][] before = new double[getColorSetSize()][3];
    double[][] after = new double[getColorSetSize()][3];

    //Save white Sense
    chromasWhiteSense = new double[]{calibrationSense[18][0], calibrationSense[18][1], calibrationSense[18][2]};

    for (int i = 0; i < getColorSetSize(); i++) {
      before[i][0] = calibrationSense[i][0] * 100;
      before[i][1] = calibrationSense[i][1] * 100;
      before[i][2] = calibrationSense[i][2] * 100;
      after[i][0] = before[i][0] / chromasWhiteSense[0];
      after[i][1] = before[i][1] / chromasWhiteSense[1];
      after[i][2] = before[i][2] / chromasWhiteSense[2];
    }

    double[][] afterPostChromaNonLinCorrection = new double[getColorSetSize()][3];
    //ChromaNL
    double ChromaNLCoefB = 0.0015;
    double ChromaNLCoefW = 0.0016;
    double ChromaNLCoefBK = -0.0007;
    double ChromaNLCoefWK = -0.0012;
    // Uses the same correction constants as sense2ChromaXYZ, applied row by row; the result has
    // getColorSetSize rows.
    for (int i = 0; i < getColorSetSize(); i++) {
      afterPostChromaNonLinCorrection[i][0] = after[i][0] - (after[i][0] * ChromaNLCoefB * after[i][0]) - (after[i][0] * ChromaNLCoefBK * after[i][1]);
      afterPostChromaNonLinCorrection[i][1] = after[i][1];
      afterPostChromaNonLinCorrection[i][2] = after[i][2] - (after[i][2] * ChromaNLCoefW * after[i][2]) - (after[i][1] * ChromaNLCoefWK * after[i][0]);
    }

    
    return afterPostChromaNonLinCorrection;
  }

  double[][] updateTristimulus2ChromaLight(double[][] calibrationXYZ) {
    // Re-expresses the D50 reference XYZ values under getChromaReferenceLight, for
    // getLinearFitScanSize rows.
    return XYZ.d50XYZ2CustomIlluminant(calibrationXYZ, getLinearFitScanSize(), getChromaReferenceLight());
  }


  protected double[] getChromaReferenceLight() {
    return new double[]{0, 0, 0};
  }

  double[][] sense2XYZ(double[][] calibrationSense, double[][] referenceXYZ) {
    double[][] nonlin = Matrix.transpose(calibrationSense);
    // With n samples, both arguments passed on are 3 by n, holding sense and reference XYZ as
    // columns.
    return createSense2XYZMatrix(Matrix.transpose(updateTristimulus2ChromaLight(referenceXYZ)), nonlin);
  }

  /**
   * Least-squares fit M = t·Xᵀ·(X·Xᵀ)⁻¹, giving the 3 by 3 M that best maps each column of X to
   * the matching column of t.
   */
  static double[][] createSense2XYZMatrix(double[][] t, double[][] X) {

    double[][] Xt = Matrix.transpose(X);
    double[][] num = Matrix.multiply(t, Xt);
    double[][] reg_x = Matrix.multiply(X, Xt);
    // The return value is ignored, so this step relies on invert changing reg_x in place; a
    // singular X·Xᵀ, as with fewer than three independent samples, has no inverse.
    Matrix.invert(reg_x);
    num = Matrix.multiply(num, reg_x);
    return num;
  }


  @Override
  public Map<String, Object> toMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("model", model);
    map.put("batch", batch);
    map.put("serial", serial);
    map.put("raw_color", colorSense);
    // Both adjusted Lab fields must be set before toMap, toColor, toHex or either
    // getAdjustedLabColor is called.
    map.put("adjusted_lab_10_degree", adjusted10DegreeLabColor.toMap());

    map.put("adjusted_lab", adjustedLabColor.toMap());
    if (volts != -1) {
      map.put("battery", volts);
    }

    List<Object> batchedColors = new ArrayList<>();
    for (BatchedLabColor batchedLab : batchedLabColors) {
      Map<String, Object> batchedColor = new HashMap<>();
      batchedColor.put("batch", batchedLab.getBatch());
      // Each batched color is reported as Lab under its own illuminant.
      batchedColor.put("lab", batchedLab.toLab(batchedLab.getIlluminant()).toMap());
      batchedColors.add(batchedColor);
    }
    map.put("batched_labs", batchedColors);

    return map;
  }

  @Override
  public int toColor() {
    return adjustedLabColor.toColor();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double[] getRawColor() {
    return colorSense;
  }

  @Override
  public String toHex() {
    return adjustedLabColor.toHex();
  }

  public String getBatch() {
    return batch;
  }

  @Override
  public SpectralCurve getSpectralCurve() {
    // A null curve makes SpectroPrintColorInstrument.dispatch send this reading to onColorCapture.
    return null;
  }

  @Override
  public ColorInstrument.MeasurementModes getMeasurementMode() {
    return null;
  }

  @Override
  public LabColor getAdjustedLabColor(Illuminants targetIlluminant,
                                      Observer targetAngle) {
    // Any observer other than TEN_DEGREE gets the 2-degree color.
    switch (targetAngle) {
      case TEN_DEGREE:
        return adjusted10DegreeLabColor.toLab(targetIlluminant);
      case TWO_DEGREE:
      default:
        return adjustedLabColor.toLab(targetIlluminant);
    }
  }

  @Override
  public LabColor getAdjustedLabColor() {
    return adjustedLabColor;
  }

  @Override
  public String getModel() {
    return model;
  }

  @Override
  public GlossMeasurement getGloss() {
    return null;
  }

  @Override
  public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
    // A ten-degree request always gets a new empty list; otherwise only batched colors with
    // exactly the given illuminant and observer are kept.
    if (observer == Observer.TEN_DEGREE) {
      return new ArrayList<>();
    }
    return batchedLabColors.stream().filter(batchedLabColor -> Objects.equals(batchedLabColor.getIlluminant(), illuminant)
      && Objects.equals(batchedLabColor.getObserverAngle(), observer)).collect(Collectors.toList());
  }

}
