/*
 * Keeps reflectance samples at even wavelength steps, both as the raw array and as a list of
 * SpectralPoint entries, and converts them to Lab. toLab weights the samples by a reference
 * illuminant and three color matching functions, sums each channel, divides by the illuminant's
 * own Y sum and scales by 100 into XYZ. The start, end and step getters read the first, last and
 * second points, so they need at least two samples.
 */
package com.welnemex.color;

import com.welnemex.bluetooth.spectro.SpectralConstants;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.util.Matrix;

import java.util.ArrayList;

public class SpectralCurve extends ArrayList<SpectralPoint> {

    private final double[] spectrum;

    public SpectralCurve(double[] spectrum, int wavelengthStart, int interval) {
        super();
        // The computed end is one step past the last sample: 31 samples from 400 at 10 give 710,
        // with the last sample at 700.
        final int wavelengthEnd = (spectrum.length * interval) + wavelengthStart;
        // Accepted range is 340 to 830 nm, and the last sample (a step before the computed end)
        // may not lie past 830.
        if (wavelengthStart < SpectralConstants.START_WAVELENGTH || wavelengthStart > SpectralConstants.END_WAVELENGTH || wavelengthStart > wavelengthEnd) {
            throw new IllegalArgumentException("Invalid Starting Wavelength");
        } else if (wavelengthEnd - interval > SpectralConstants.END_WAVELENGTH) {
            throw new IllegalArgumentException("Invalid Ending Wavelength");
        }
        this.spectrum = spectrum;
        for (int i = 0; i < this.spectrum.length; i++) {
            // Point i sits at start plus i times interval; its value is cast to float while the
            // raw array stays double.
            add(new SpectralPoint(i * interval + wavelengthStart, (float) this.spectrum[i]));
        }
    }

    public int getWavelengthStart() {
        return get(0).getWavelength();
    }

    public int getWavelengthEnd() {
        return get(size() - 1).getWavelength();
    }

    public int getStep() {
        return get(1).getWavelength() - get(0).getWavelength();
    }

    /**
     * Returns the stored array itself, never the interpolated form made in toLab.
     */
    public double[] getRawData() {
        return spectrum;
    }

    /**
     * Interpolates between the provided curve array and a new array
     * of the provided size. Even positions copy the input values, odd
     * positions get the mean of their neighbours.
     * size should be set to (input.length*2 - 1)
     *
     * @param input array of data points
     * @param size  new array size
     * @return array of interpolated values
     */
    private static double[] interpolate(double[] input, int size) {
        final double[] curve = new double[size];
        // For input [1, 3, 5] and size 5 the result is [1, 2, 3, 4, 5].
        for (int i = 0; i < curve.length; i += 1) {
            if (i % 2 == 0) {
                curve[i] = input[i / 2];
            } else {
                curve[i] = (input[(i - 1) / 2] + input[(i + 1) / 2]) / 2;
            }
        }
        return curve;
    }


    public LabColor toLab(Illuminants illuminants, Observer observer) {

        double[] spectrum = this.spectrum;
        int wavelengthStart = get(0).getWavelength();
        int step = get(1).getWavelength() - wavelengthStart;
        switch (illuminants) {
            // Interpolate fluorescent curves to a 5nm interval
            case F2:
            case F7:
            case F11:
                // Interpolating halves the spacing, so a 10 nm curve of 31 samples becomes 61
                // samples at 5 nm; the fixed 5 matches the new array only when the original step
                // was 10.
                step = 5;
                spectrum = interpolate(spectrum, (spectrum.length * 2) - 1);
                break;

        }
        // presetStart is the index into the constant tables for the first sample; if
        // START_WAVELENGTH is 340, a curve starting at 400 gives offset 60 and index 6 at step 10,
        // or 12 at step 5.
        int offset = wavelengthStart - SpectralConstants.START_WAVELENGTH;
        int presetStart = offset / step;

        final double[] reference_illum = SpectralConstants.getReferenceIlluminant(illuminants, presetStart, spectrum.length);

        final double[] xBar = SpectralConstants.colorMatchingFunction(0, observer, presetStart, spectrum.length, step);
        final double[] yBar = SpectralConstants.colorMatchingFunction(1, observer, presetStart, spectrum.length, step);
        final double[] zBar = SpectralConstants.colorMatchingFunction(2, observer, presetStart, spectrum.length, step);

        // yBar weighted by the illuminant gives the white reference, whose sum normalises all
        // three channels so that a sample of 1 at every wavelength yields Y of 100.
        final double[] rawProcessed = Matrix.multiply(yBar, reference_illum);

        final double[] processedX = Matrix.multiply(
                Matrix.multiply(spectrum, reference_illum),
                xBar);
        final double[] processedY = Matrix.multiply(
                Matrix.multiply(spectrum, reference_illum),
                yBar);
        final double[] processedZ = Matrix.multiply(
                Matrix.multiply(spectrum, reference_illum),
                zBar);

        final double whiteY = Matrix.sum(rawProcessed);

        // A whiteY of zero would make these divisions give NaN or infinity.
        final double xBarNorm = Matrix.sum(processedX) / whiteY;
        final double yBarNorm = Matrix.sum(processedY) / whiteY;
        final double zBarNorm = Matrix.sum(processedZ) / whiteY;

        return new XYZ(
                xBarNorm * 100.0,
                yBarNorm * 100.0,
                zBarNorm * 100.0,
                illuminants, observer).toLab();
    }
}
