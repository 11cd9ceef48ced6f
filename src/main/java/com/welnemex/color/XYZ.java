package com.welnemex.color;

import com.welnemex.util.Matrix;

/**
 * CIE XYZ on a 0-100 scale (perfect reflector Y = 100) under the given illuminant and observer,
 * which also give the reference white toLab uses.
 */
public class XYZ {
    /**
     * EPSILON ≈ 0.008856 and KAPPA ≈ 903.3. f is continuous at EPSILON: cbrt(216/24389) = 6/29 and
     * (8 + 16) / 116 = 6/29.
     */
    static final double EPSILON = 216.0 / 24389.0;
    static final double KAPPA = 24389.0 / 27.0;
    /** D50 2° white of the tristimulus references, as the chroma readings use it. */
    private static final double[] D50_WHITE = {0.96422, 1.0, 0.82521};
    private static final double[][] BRADFORD = {
            {0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
    /**
     * This is computed once, at class load, from a copy of BRADFORD, so BRADFORD itself is never
     * passed to invert.
     */
    private static final double[][] BRADFORD_INVERSE = Matrix.invert(Matrix.copy(BRADFORD, 3, 3));

    private final double x;
    private final double y;
    private final double z;
    private final Illuminants illuminant;
    private final Observer observer;

    public XYZ(double x, double y, double z, Illuminants illuminant, Observer observer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    public XYZ(double[] xyz, Illuminants illuminant, Observer observer) {
        this(xyz[0], xyz[1], xyz[2], illuminant, observer);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Illuminants getIlluminant() {
        return illuminant;
    }

    public Observer getObserverAngle() {
        return observer;
    }

    /** CIE 1976 L*a*b* relative to the white of this illuminant and observer. */
    public Lab toLab() {
        double[] w = illuminant.getWhitePoint(observer);
        // The white has Y = 1 and XYZ runs 0 to 100, so the white is scaled by 100. For example, Y
        // = 100 under any white gives L* = 100.
        double fx = f(x / (100 * w[0]));
        double fy = f(y / (100 * w[1]));
        double fz = f(z / (100 * w[2]));
        return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz), illuminant, observer);
    }

    /** The corresponding color under the target illuminant (Bradford adaptation, same observer). */
    public XYZ adapt(Illuminants target) {
        if (target == illuminant) {
            // For the same illuminant, this same instance is returned, not a copy.
            return this;
        }
        double[][] m = bradford(illuminant.getWhitePoint(observer), target.getWhitePoint(observer));
        return new XYZ(Matrix.multiply(m, new double[]{x, y, z}), target, observer);
    }

    /**
     * Adapts the first count XYZ rows from the D50 reference white to whitePoint (Y = 1) with the
     * Bradford transform; returns count rows of three.
     */
    public static double[][] d50XYZ2CustomIlluminant(double[][] xyzRows, int count, double[] whitePoint) {
        // This always adapts from the fixed D50 white, whatever illuminant the rows were read
        // under.
        double[][] m = bradford(D50_WHITE, whitePoint);
        double[][] out = new double[count][];
        // Only the first three columns of the first count rows are read. A count larger than the
        // array length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < count; i++) {
            out[i] = Matrix.multiply(m, new double[]{xyzRows[i][0], xyzRows[i][1], xyzRows[i][2]});
        }
        return out;
    }

    /** Bradford chromatic adaptation matrix from the source to the destination white. */
    static double[][] bradford(double[] sourceWhite, double[] destinationWhite) {
        double[] s = Matrix.multiply(BRADFORD, sourceWhite);
        double[] d = Matrix.multiply(BRADFORD, destinationWhite);
        double[][] scale = {{d[0] / s[0], 0, 0}, {0, d[1] / s[1], 0}, {0, 0, d[2] / s[2]}};
        // The matrix is M⁻¹ · diag(d/s) · M, which maps the source white onto the destination
        // white. Equal whites give the identity, up to rounding.
        return Matrix.multiply(Matrix.multiply(BRADFORD_INVERSE, scale), BRADFORD);
    }

    static double f(double t) {
        return t > EPSILON ? Math.cbrt(t) : (KAPPA * t + 16) / 116;
    }

    @Override
    public String toString() {
        return "XYZ(" + x + ", " + y + ", " + z + ", " + illuminant + ", " + observer + ")";
    }
}
