/*
 * Computes a colour difference between a reference and a sample Lab color using one of six
 * formulas. compare first adapts the sample to the reference's illuminant, then picks the formula
 * and its weights from Types. It passes raw L, a and b values to the public formula methods, which
 * can also be called directly. The formulas share the stateless hue, cosd and sq helpers.
 */
package com.welnemex.color;

/**
 * Colour-difference formulas. The first color is the reference (standard), the second the
 * sample; the order matters for the 1994 and CMC formulas.
 */
public final class ColorDelta {
    public enum Types {
        DeltaE_1976, DeltaE_1994_Textiles, Delta_1994_GraphicArts, DeltaCMC_1_1, DeltaCMC_2_1, DeltaE2000
    }

    private ColorDelta() {
    }

    /**
     * ΔE of the sample against the reference. A sample under another illuminant is first adapted
     * to the reference's illuminant.
     */
    public static double compare(Types type, LabColor reference, LabColor sample) {
        // Adaptation runs only when the illuminants differ; toLab keeps the sample's observer.
        if (sample.getIlluminant() != reference.getIlluminant()) {
            sample = sample.toLab(reference.getIlluminant());
        }
        double l1 = reference.getL(), a1 = reference.getA(), b1 = reference.getB();
        double l2 = sample.getL(), a2 = sample.getA(), b2 = sample.getB();
        switch (type) {
            case DeltaE_1976:
                return deltaE1976(l1, a1, b1, l2, a2, b2);
            case DeltaE_1994_Textiles:
                // Example for textiles weights: reference (50, 3, 4) against sample (52, 3, 4) has
                // dC = dH = 0, so the result is (2 / 2) = 1.
                return deltaE1994(l1, a1, b1, l2, a2, b2, 2, 0.048, 0.014);
            case Delta_1994_GraphicArts:
                return deltaE1994(l1, a1, b1, l2, a2, b2, 1, 0.045, 0.015);
            case DeltaCMC_1_1:
                return deltaCMC(l1, a1, b1, l2, a2, b2, 1, 1);
            case DeltaCMC_2_1:
                return deltaCMC(l1, a1, b1, l2, a2, b2, 2, 1);
            case DeltaE2000:
                return deltaE2000(l1, a1, b1, l2, a2, b2);
            default:
                throw new IllegalArgumentException("unknown delta type " + type);
        }
    }

    public static double deltaE1976(double l1, double a1, double b1, double l2, double a2, double b2) {
        // Plain Euclidean distance: (50, 0, 0) against (53, 4, 0) gives sqrt(9 + 16) = 5.
        return Math.sqrt(sq(l1 - l2) + sq(a1 - a2) + sq(b1 - b2));
    }

    /** CIE 1994 with weights kL, K1, K2; chroma weights from the reference. */
    public static double deltaE1994(double l1, double a1, double b1, double l2, double a2, double b2,
                                    double kL, double k1, double k2) {
        double c1 = Math.hypot(a1, b1);
        double dC = c1 - Math.hypot(a2, b2);
        // ΔH² is the squared ab distance minus ΔC². Rounding can push it slightly below zero, so
        // it is clamped so it never lowers the sum.
        double dH2 = Math.max(0, sq(a1 - a2) + sq(b1 - b2) - sq(dC));
        double sC = 1 + k1 * c1;
        double sH = 1 + k2 * c1;
        return Math.sqrt(sq((l1 - l2) / kL) + sq(dC / sC) + dH2 / sq(sH));
    }

    /** CMC l:c, weights from the reference. */
    public static double deltaCMC(double l1, double a1, double b1, double l2, double a2, double b2,
                                  double l, double c) {
        double c1 = Math.hypot(a1, b1);
        double dC = c1 - Math.hypot(a2, b2);
        double dH2 = Math.max(0, sq(a1 - a2) + sq(b1 - b2) - sq(dC));
        double h1 = hue(a1, b1);
        // Below L* 16 the lightness weight is fixed at 0.511. At L* = 50 it is 2.04875 / 1.8825 ≈
        // 1.088.
        double sL = l1 < 16 ? 0.511 : 0.040975 * l1 / (1 + 0.01765 * l1);
        double sC = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        // f is 0 for a neutral reference (c1 = 0), which leaves sH equal to sC. The first t form
        // covers hues 164 to 345 inclusive, and the second covers the rest of the circle.
        double f = Math.sqrt(Math.pow(c1, 4) / (Math.pow(c1, 4) + 1900));
        double t = h1 >= 164 && h1 <= 345
                ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double sH = sC * (f * t + 1 - f);
        return Math.sqrt(sq((l1 - l2) / (l * sL)) + sq(dC / (c * sC)) + dH2 / sq(sH));
    }

    /** CIEDE2000 with kL = kC = kH = 1 (Sharma, Wu and Dalal 2005). */
    public static double deltaE2000(double l1, double a1, double b1, double l2, double a2, double b2) {
        double cBar = (Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2;
        // g is 0.5 at zero mean chroma, so a* is scaled by 1.5 there. g shrinks toward 0 as mean
        // chroma grows, and is about 0.146 at cBar = 25.
        double g = 0.5 * (1 - Math.sqrt(Math.pow(cBar, 7) / (Math.pow(cBar, 7) + Math.pow(25, 7))));
        double ap1 = (1 + g) * a1;
        double ap2 = (1 + g) * a2;
        double cp1 = Math.hypot(ap1, b1);
        double cp2 = Math.hypot(ap2, b2);
        double hp1 = hue(ap1, b1);
        double hp2 = hue(ap2, b2);

        double dL = l2 - l1;
        double dC = cp2 - cp1;
        double dh = 0;
        // The hue difference stays 0 when either chroma is zero. Otherwise it is wrapped into
        // -180..180: hp1 = 350 and hp2 = 10 give -340 + 360 = 20.
        if (cp1 * cp2 != 0) {
            dh = hp2 - hp1;
            if (dh > 180) {
                dh -= 360;
            } else if (dh < -180) {
                dh += 360;
            }
        }
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));

        double lBar = (l1 + l2) / 2;
        double cpBar = (cp1 + cp2) / 2;
        double hBar = hp1 + hp2;
        // The mean hue takes the shorter arc. 300 and 20 sum to 320, which is below 360, so the
        // mean is 340; 350 and 10 sum to 360, so the mean is 0. With a zero chroma the sum is kept
        // unhalved.
        if (cp1 * cp2 != 0) {
            if (Math.abs(hp1 - hp2) <= 180) {
                hBar /= 2;
            } else if (hBar < 360) {
                hBar = (hBar + 360) / 2;
            } else {
                hBar = (hBar - 360) / 2;
            }
        }
        double t = 1 - 0.17 * cosd(hBar - 30) + 0.24 * cosd(2 * hBar) + 0.32 * cosd(3 * hBar + 6)
                - 0.20 * cosd(4 * hBar - 63);
        double dTheta = 30 * Math.exp(-sq((hBar - 275) / 25));
        double rC = 2 * Math.sqrt(Math.pow(cpBar, 7) / (Math.pow(cpBar, 7) + Math.pow(25, 7)));
        double sL = 1 + 0.015 * sq(lBar - 50) / Math.sqrt(20 + sq(lBar - 50));
        double sC = 1 + 0.045 * cpBar;
        double sH = 1 + 0.015 * cpBar * t;
        double rT = -Math.sin(Math.toRadians(2 * dTheta)) * rC;
        double tl = dL / sL, tc = dC / sC, th = dH / sH;
        return Math.sqrt(tl * tl + tc * tc + th * th + rT * tc * th);
    }

    /** Hue angle in degrees, 0 to 360; 0 for a = b = 0. */
    private static double hue(double a, double b) {
        // atan2's -180..180 range is shifted to 0..360, so a = 0, b = -1 gives -90, which is
        // returned as 270.
        if (a == 0 && b == 0) {
            return 0;
        }
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    private static double cosd(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double sq(double v) {
        return v * v;
    }
}
