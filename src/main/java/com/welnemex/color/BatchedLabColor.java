package com.welnemex.color;

import java.util.Map;

/**
 * A Lab color produced by one calibration or output space, named by its batch.
 */
public interface BatchedLabColor extends LabColor {
    /** Reads {"batch": name, "lab": {…}} (or the Lab keys next to "batch"). */
    static BatchedLabColor create(Map<String, Object> map) {
        // Lab.fromMap takes a nested "lab" map when there is one, else the Lab keys beside
        // "batch". A missing "batch" gives a null name.
        return new BLC((String) map.get("batch"), Lab.fromMap(map));
    }

    String getBatch();
}
