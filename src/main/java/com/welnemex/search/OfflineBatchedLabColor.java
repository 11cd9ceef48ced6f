package com.welnemex.search;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;

/**
 * One stored Lab of a product colour, for one batch, illuminant and observer. The d50L/A/B fields
 * hold the Lab under the stored illuminant, whatever it is; illuminant and observer hold the enum
 * constant names.
 */
@RealmClass(name = RealmManager.Schemas.BATCHED_LABS)
public class OfflineBatchedLabColor extends RealmObject {

    private String batch;
    private float d50L;
    private float d50A;
    private float d50B;
    private String illuminant;
    private String observer;
    private String owningProductUUID;
    private int owningCompositionDetailPosition;

    @LinkingObjects("labs")
    private final RealmResults<LocalProductDetail> products = null;

    public OfflineBatchedLabColor() {
    }

    public OfflineBatchedLabColor(String productUUID, int position, String batch, LabColor lab) {
        this.owningProductUUID = productUUID;
        this.owningCompositionDetailPosition = position;
        this.batch = batch;
        // Stored as float, so the Lab keeps only about seven significant digits of the double.
        this.d50L = (float) lab.getL();
        this.d50A = (float) lab.getA();
        this.d50B = (float) lab.getB();
        // Stored as enum names so toLab can read them back with valueOf; a stored name that is no
        // constant there makes toLab throw.
        this.illuminant = lab.getIlluminant().name();
        this.observer = lab.getObserverAngle().name();
    }

    public String getBatch() {
        return batch;
    }

    public String realmGet$owningProductUUID() {
        return owningProductUUID;
    }

    public int realmGet$owningCompositionDetailPosition() {
        return owningCompositionDetailPosition;
    }

    public LabColor toLab() {
        return new Lab(d50L, d50A, d50B, Illuminants.valueOf(illuminant), Observer.valueOf(observer));
    }

    /**
     * This stored colour is the reference and the search colour the sample.
     */
    public double compare(ColorDelta.Types type, LabColor sample) {
        return toLab().compare(type, sample);
    }
}
