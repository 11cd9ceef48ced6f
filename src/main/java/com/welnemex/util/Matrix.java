/*
 * Static helpers for dense row-major double matrices: matrix-vector, matrix-matrix and
 * element-wise products, transpose, Gauss-Jordan inversion, block copies, float/double conversion,
 * sum and mean. Each array-returning method except invert allocates a new result and leaves its
 * inputs untouched. invert writes its result back into the rows of the matrix it is given.
 */
package com.welnemex.util;

/**
 * Small dense matrix helpers; matrices are row-major double[rows][cols].
 */
public final class Matrix {
    private Matrix() {
    }

    /** m · v */
    public static double[] multiply(double[][] m, double[] v) {
        // Each row of m is dotted with v, and the inner length comes from v, so every row needs at
        // least v.length entries and any extra columns are ignored.
        double[] out = new double[m.length];
        for (int r = 0; r < m.length; r++) {
            double s = 0;
            for (int c = 0; c < v.length; c++) {
                s += m[r][c] * v[c];
            }
            out[r] = s;
        }
        return out;
    }

    /** Matrix product a · b. */
    public static double[][] multiply(double[][] a, double[][] b) {
        // The rows of b set the inner dimension and the first row of b sets the width of the
        // result.
        int n = b.length;
        int cols = b[0].length;
        if (a.length > 0 && a[0].length != n) {
            throw new IllegalArgumentException("inner dimensions differ: " + a[0].length + " and " + n);
        }
        double[][] out = new double[a.length][cols];
        // The loops run r, k, c: each a[r][k] scales row k of b into row r of out, so out[r][c]
        // collects a[r][k]·b[k][c]; for a = [[1, 2]] and b = [[3], [4]], out = [[1·3 + 2·4]] =
        // [[11]].
        for (int r = 0; r < a.length; r++) {
            for (int k = 0; k < n; k++) {
                double v = a[r][k];
                for (int c = 0; c < cols; c++) {
                    out[r][c] += v * b[k][c];
                }
            }
        }
        return out;
    }

    /** Element-wise product of two vectors of equal length. */
    public static double[] multiply(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("lengths differ: " + a.length + " and " + b.length);
        }
        double[] out = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[i] * b[i];
        }
        return out;
    }

    public static double[][] transpose(double[][] m) {
        // An empty m gives an empty result; otherwise the length of the first row is used as the
        // column count of every row.
        int cols = m.length == 0 ? 0 : m[0].length;
        double[][] out = new double[cols][m.length];
        for (int r = 0; r < m.length; r++) {
            for (int c = 0; c < cols; c++) {
                out[c][r] = m[r][c];
            }
        }
        return out;
    }

    /**
     * Inverts a square matrix in place (Gauss-Jordan with partial pivoting) and returns it.
     * Throws ArithmeticException for a singular matrix, leaving m unchanged.
     */
    public static double[][] invert(double[][] m) {
        int n = m.length;
        // Elimination runs on an augmented copy [m | I] of width 2n, and m is written only after
        // elimination succeeds, so a non-square or singular input throws with m untouched.
        double[][] a = new double[n][2 * n];
        for (int r = 0; r < n; r++) {
            if (m[r].length != n) {
                throw new IllegalArgumentException("matrix is not square");
            }
            System.arraycopy(m[r], 0, a[r], 0, n);
            a[r][n + r] = 1;
        }
        for (int c = 0; c < n; c++) {
            int pivot = c;
            // Partial pivoting: among the rows at or below c, the one with the largest magnitude
            // in column c becomes the pivot row, which keeps the divisions stable.
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
                    pivot = r;
                }
            }
            // A best pivot below this threshold means column c has no usable row left, so the
            // matrix is treated as singular.
            if (Math.abs(a[pivot][c]) < 1e-300) {
                throw new ArithmeticException("singular matrix");
            }
            // Swapping row references is enough because a holds its own copies of the rows.
            double[] t = a[c];
            a[c] = a[pivot];
            a[pivot] = t;
            double p = a[c][c];
            // The pivot row is scaled to a leading 1, then multiples of it are subtracted from
            // every other row to clear column c; for m = [[2, 0], [0, 4]] the rows end as [1, 0,
            // 0.5, 0] and [0, 1, 0, 0.25].
            for (int k = 0; k < 2 * n; k++) {
                a[c][k] /= p;
            }
            for (int r = 0; r < n; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int k = 0; k < 2 * n; k++) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        // The right half of a now holds the inverse, and it is copied into the existing rows of m,
        // which is why the same array is returned.
        for (int r = 0; r < n; r++) {
            System.arraycopy(a[r], n, m[r], 0, n);
        }
        return m;
    }

    /** The top-left rows × cols block of src, as a new matrix. */
    public static double[][] copy(double[][] src, int rows, int cols) {
        // src needs at least rows rows with at least cols entries each; the remainder of src is
        // dropped.
        double[][] out = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            System.arraycopy(src[r], 0, out[r], 0, cols);
        }
        return out;
    }

    /**
     * Each float widens to double exactly.
     */
    public static double[] copy(float[] src) {
        double[] out = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i];
        }
        return out;
    }

    /**
     * Each double is rounded to the nearest float, so precision beyond float is lost.
     */
    public static float[] copyF(double[] src) {
        float[] out = new float[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = (float) src[i];
        }
        return out;
    }

    /**
     * Values are added in index order, and an empty array sums to 0.
     */
    public static double sum(double[] v) {
        double s = 0;
        for (double d : v) {
            s += d;
        }
        return s;
    }

    /** Mean of the values; NaN for an empty array. */
    public static double averageF(float[] v) {
        // The sum is kept in double rather than float while accumulating.
        double s = 0;
        for (float f : v) {
            s += f;
        }
        return s / v.length;
    }
}
