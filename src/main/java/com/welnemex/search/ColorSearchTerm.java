package com.welnemex.search;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * The colors a product search matches against.
 */
public interface ColorSearchTerm {
    /** The D50 adjusted color; may be null for a search built without one. */
    LabColor getAdjustedLabColor();

    /** A new mutable list of the batched colors under the illuminant and observer. */
    <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer);
}
