package com.welnemex.color;

import com.welnemex.util.Matrix;

import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

/**
 * A CIE L*a*b* color under an illuminant and observer.
 */
public interface LabColor extends Colorable {
    /** sRGB white, 2° D65 (IEC 61966-2-1). */
    double[] SRGB_WHITE = {0.95047, 1.0, 1.08883};

    /**
     * Reads the map written by toMap: numbers under "L", "a", "b", names under "illuminant" and
     * "observer" (D50 and TWO_DEGREE when absent).
     */
    static LabColor create(Map<String, Object> map) {
        return Lab.fromMap(map);
    }

    double getL();

    double getA();

    double getB();

    Illuminants getIlluminant();

    Observer getObserverAngle();

    default XYZ toXYZ() {
        // This is the inverse of XYZ.toLab. The cube is used above EPSILON and the linear segment
        // below it.
        double fy = (getL() + 16) / 116;
        double fx = fy + getA() / 500;
        double fz = fy - getB() / 200;
        double xr = fx * fx * fx > XYZ.EPSILON ? fx * fx * fx : (116 * fx - 16) / XYZ.KAPPA;
        // KAPPA * EPSILON is exactly 8, so L* above 8 takes the cube of fy and L* of 8 or less
        // takes L / KAPPA.
        double yr = getL() > XYZ.KAPPA * XYZ.EPSILON ? fy * fy * fy : getL() / XYZ.KAPPA;
        double zr = fz * fz * fz > XYZ.EPSILON ? fz * fz * fz : (116 * fz - 16) / XYZ.KAPPA;
        double[] w = getIlluminant().getWhitePoint(getObserverAngle());
        return new XYZ(xr * w[0] * 100, yr * w[1] * 100, zr * w[2] * 100, getIlluminant(), getObserverAngle());
    }

    /**
     * This color under another illuminant, same observer (Bradford adaptation); under its own
     * illuminant, a detached copy of its values.
     */
    default LabColor toLab(Illuminants target) {
        if (target == getIlluminant()) {
            // A fresh Lab is built even for the same illuminant, so the result never shares state
            // with this color, even when this is a BLC.
            return new Lab(getL(), getA(), getB(), getIlluminant(), getObserverAngle());
        }
        return toXYZ().adapt(target).toLab();
    }

    /** ΔE of the sample against this color as the reference. */
    default double compare(ColorDelta.Types type, LabColor sample) {
        return ColorDelta.compare(type, this, sample);
    }

    default Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("L", getL());
        map.put("a", getA());
        map.put("b", getB());
        map.put("illuminant", getIlluminant().name());
        map.put("observer", getObserverAngle().name());
        return map;
    }

    @Override
    default int toColor() {
        double[] w = getIlluminant().getWhitePoint(getObserverAngle());
        XYZ xyz = toXYZ();
        // The color's white is adapted to the sRGB D65 white before the linear sRGB matrix.
        // Skipping this would tint every non-D65 color.
        double[] v = Matrix.multiply(XYZ.bradford(w, SRGB_WHITE),
                new double[]{xyz.getX() / 100, xyz.getY() / 100, xyz.getZ() / 100});
        int r = srgb(3.2404542 * v[0] - 1.5371385 * v[1] - 0.4985314 * v[2]);
        int g = srgb(-0.9692660 * v[0] + 1.8760108 * v[1] + 0.0415560 * v[2]);
        int b = srgb(0.0556434 * v[0] - 0.2040259 * v[1] + 1.0572252 * v[2]);
        // The components are already clipped to 0..255, so the shifts cannot overlap. Alpha is
        // always 0xFF.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    default String toHex() {
        // The mask drops alpha, so 0xFF336699 gives "#336699".
        return String.format(Locale.US, "#%06X", toColor() & 0xFFFFFF);
    }

    /** Linear sRGB component to an 8-bit value, clipped. */
    private static int srgb(double linear) {
        // Worked example: linear 0.5 gives 1.055 * 0.5^(1/2.4) - 0.055 ≈ 0.7354, which becomes
        // 188. Out-of-gamut values clip to 0 or 255.
        double v = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }
}
