package com.welnemex.color;

import com.welnemex.bluetooth.spectro.SpectralConstants;

import java.util.Locale;

/**
 * CIE standard illuminants. The names are a stored and wire format (product database, search
 * requests), and toString() gives the same name.
 */
public enum Illuminants {
    A, D50, D55, D65, D75, F2, F7, F11;

    /**
     * Accepts the constant name in any case, with or without a "CIE" prefix, spaces, '-' or '_'
     * ("D50", "d50", "CIE D65", "F-11"). Throws IllegalArgumentException otherwise.
     */
    public static Illuminants fromString(String value) {
        // Whitespace, '_' and '-' are removed before the prefix check, so "cie-d65" becomes
        // "CIED65" and then "D65". A null value throws NullPointerException.
        String key = value.trim().toUpperCase(Locale.US).replaceAll("[\\s_-]", "");
        if (key.startsWith("CIE")) {
            key = key.substring(3);
        }
        for (Illuminants illuminant : values()) {
            if (illuminant.name().equals(key)) {
                return illuminant;
            }
        }
        throw new IllegalArgumentException("unknown illuminant: " + value);
    }

    private boolean isFluorescent() {
        return this == F2 || this == F7 || this == F11;
    }

    /** Spacing in nm of the spectral table SpectralCurve uses for this illuminant. */
    public int getSpectralStep() {
        // Fluorescent tables are sampled every 5 nm, and all the others every 10 nm.
        return isFluorescent() ? 5 : 10;
    }

    /** Reference white for the observer, normalised to Y = 1. */
    public double[] getWhitePoint(Observer observer) {
        return SpectralConstants.whitePoint(this, observer);
    }
}
