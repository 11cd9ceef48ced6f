package com.welnemex.color;

import java.util.Locale;

/**
 * CIE 1931 2° and CIE 1964 10° standard observers. toString() gives the constant name.
 */
public enum Observer {
    TWO_DEGREE, TEN_DEGREE;

    /**
     * Accepts the constant name in any case and the angle forms "2", "2°", "2deg", "10",
     * "10_degree" and so on. Throws IllegalArgumentException otherwise.
     */
    public static Observer fromString(String value) {
        // Every non-alphanumeric character is removed first, so "2°" becomes "2", "10_degree"
        // becomes "10DEGREE" and "TWO_DEGREE" becomes "TWODEGREE". A null value throws
        // NullPointerException.
        String key = value.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        // "20" matches neither form, because "2" must match exactly and the prefix needs a
        // following D.
        if (key.equals("2") || key.startsWith("2D") || key.startsWith("TWO") || key.equals("CIE1931")) {
            return TWO_DEGREE;
        }
        if (key.equals("10") || key.startsWith("10D") || key.startsWith("TEN") || key.equals("CIE1964")) {
            return TEN_DEGREE;
        }
        throw new IllegalArgumentException("unknown observer: " + value);
    }
}
