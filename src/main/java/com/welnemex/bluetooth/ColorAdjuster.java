package com.welnemex.bluetooth;

import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

/**
 * Maps a device Lab to the adjusted Lab for the given observer; the input is never modified.
 */
public interface ColorAdjuster {

    Lab adjust(Lab lab, Observer observer);
}
