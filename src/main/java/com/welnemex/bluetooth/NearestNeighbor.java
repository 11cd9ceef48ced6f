package com.welnemex.bluetooth;

import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * Lookup-table adjuster: the table entry nearest to the input Lab (Euclidean in Lab) lends its
 * correction (dL, da, db). Entries naming an observer apply only to that observer.
 */
public class NearestNeighbor implements ColorAdjuster {

    private final List<LookupTableItem> table;

    public NearestNeighbor(List<LookupTableItem> table) {
        this.table = table;
    }

    @Override
    public Lab adjust(Lab lab, Observer observer) {
        LookupTableItem nearest = null;
        double best = Double.MAX_VALUE;
        for (LookupTableItem item : table) {
            // Untagged entries match every observer; tagged entries match only the requested
            // observer.
            if (item.observer != null && Observer.fromString(item.observer) != observer) {
                continue;
            }
            // Squared distance ranks entries the same as the true distance, so the square root is
            // skipped.
            final double d = Math.pow(lab.getL() - item.L, 2) + Math.pow(lab.getA() - item.a, 2) + Math.pow(lab.getB() - item.b, 2);
            // Strict less-than keeps the earliest entry when two are equally near.
            if (d < best) {
                best = d;
                nearest = item;
            }
        }
        // With an empty table or no matching entry, the input comes back uncorrected but labelled
        // with the requested observer.
        if (nearest == null) {
            return new Lab(lab.getL(), lab.getA(), lab.getB(), lab.getIlluminant(), observer);
        }
        return new Lab(lab.getL() + nearest.dL, lab.getA() + nearest.da, lab.getB() + nearest.db, lab.getIlluminant(), observer);
    }

    public static class LookupTableItem {
        double L;
        double a;
        double b;
        double dL;
        double da;
        double db;
        String observer;
    }
}
