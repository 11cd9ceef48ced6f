/*
 * Builds a color search term from a JavaScript map. An optional "adjusted_lab" entry becomes one
 * LabColor, and "batched_labs" becomes a list of BatchedLabColor. getBatchedLabColors returns the
 * entries matching a given illuminant and observer.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.search.ColorSearchTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ColorSearch implements ColorSearchTerm {
    private static final String ADJUSTED_LAB = "adjusted_lab";
    private static final String BATCHED_LABS = "batched_labs";
    /**
     * Null when the input has no "adjusted_lab" key.
     */
    private LabColor adjLab;
    /**
     * Never null after construction; empty when "batched_labs" is absent.
     */
    private List<BatchedLabColor> blcs;

    public ColorSearch(ReadableMap obj) {
        if (obj.hasKey(ADJUSTED_LAB)) {
            ReadableMap map = obj.getMap(ADJUSTED_LAB);
            Objects.requireNonNull(map);
            adjLab = LabColor.create(JSONUtility.recursivelyDeconstructReadableMap(map));
        }
        if (obj.hasKey(BATCHED_LABS)) {
            List<Object> batchedLabs = JSONUtility.recursivelyDeconstructReadableArray(obj.getArray(BATCHED_LABS));
            this.blcs = new ArrayList<>(batchedLabs.size());
            for (Object map : batchedLabs) {
                // Each array element must deconstruct to a Map; any other element makes this cast
                // throw.
                this.blcs.add(BatchedLabColor.create((Map) map));
            }
        } else {
            blcs = new ArrayList<>();
        }
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return this.adjLab;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illum, Observer obs) {
        // Objects.equals tolerates null on either side. The parallel stream comes from an ordered
        // list, so the collected result keeps the original order in a new list.
        return this.blcs.parallelStream()
                .filter(bl ->
                        Objects.equals(bl.getIlluminant(), illum)
                                && Objects.equals(bl.getObserverAngle(), obs)
                ).collect(Collectors.toList());
    }
}
