/*
 * Stores a spectral reflectance curve as a Realm object and turns it back into a SpectralCurve on
 * demand. The constructor copies the given values into a new RealmList, and getSpectralCurve
 * unboxes them into an array in the same order.
 */
package com.welnemex.product;

import com.welnemex.RealmManager;
import com.welnemex.color.SpectralCurve;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.List;

/**
 * A product colour's reflectance curve: start wavelength, step and one value per step.
 */
@RealmClass(name = RealmManager.Schemas.SPECTRUM)
public class OfflineSpectralColor extends RealmObject implements SpectralProductColor {

    private int start;
    private int step;
    private RealmList<Double> curve;

    public OfflineSpectralColor() {
    }

    public OfflineSpectralColor(int start, int step, List<Double> values) {
        this.start = start;
        this.step = step;
        this.curve = new RealmList<>();
        // Copies the values, so later changes to the caller's list do not reach this object.
        this.curve.addAll(values);
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        double[] values = new double[curve.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = curve.get(i);
        return new SpectralCurve(values, start, step);
    }
}
