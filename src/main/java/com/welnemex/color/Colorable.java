package com.welnemex.color;

/**
 * Something shown as a display colour.
 */
public interface Colorable {
    /** sRGB as an opaque ARGB int. */
    int toColor();

    /** sRGB as "#RRGGBB". */
    String toHex();
}
