/*
 * Wraps a LabColor together with a batch name. Every color accessor and conversion is delegated to
 * the wrapped color, so only the batch name is added.
 */
package com.welnemex.color;

import java.util.HashMap;
import java.util.Map;

/**
 * A batch name with the color it holds; the illuminant and observer are the color's.
 */
public class BLC implements BatchedLabColor {
    private final String batch;
    /**
     * Must be non-null: every getter, toLab and toMap dereference it.
     */
    private final LabColor lab;

    public BLC(String batch, LabColor lab) {
        this.batch = batch;
        this.lab = lab;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public double getL() {
        return lab.getL();
    }

    @Override
    public double getA() {
        return lab.getA();
    }

    @Override
    public double getB() {
        return lab.getB();
    }

    @Override
    public Illuminants getIlluminant() {
        return lab.getIlluminant();
    }

    @Override
    public Observer getObserverAngle() {
        return lab.getObserverAngle();
    }

    @Override
    public LabColor toLab(Illuminants target) {
        // The result is the wrapped color's conversion, so the batch name is dropped.
        return lab.toLab(target);
    }

    /** {"batch": name, "lab": {…}}, the entry form BatchedLabColor.create reads. */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("batch", batch);
        // The Lab values are nested under "lab" rather than placed next to "batch".
        map.put("lab", lab.toMap());
        return map;
    }

    @Override
    public String toString() {
        return batch + ": " + lab;
    }
}
