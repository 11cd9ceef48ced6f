/*
 * Holds one catalogue product as a Realm object and builds detached copies from the JSON product
 * map of search results. fromJson reads the scalar fields first, then walks the attributes,
 * colors, spectra and images arrays into the RealmLists. The getters return those list fields
 * themselves, not copies. An attribute marked filter goes into both the attribute list and the
 * filter list, so the same object sits in each, and internalProductFilters exposes the second.
 */
package com.welnemex.search;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.product.Product;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A product of the downloaded catalogue. Field names are the ones the searches query; name, code
 * and vendorOrder are the sort fields of ProductSearch.allSortKeys().
 */
@RealmClass(name = RealmManager.Schemas.PRODUCTS)
public class LocalProductDetail extends RealmObject implements Product {

    /**
     * The product UUID is the primary key; fromJson requires it in every map.
     */
    @PrimaryKey
    private String uuid;
    private String name;
    private String code;
    private int vendorOrder;
    private boolean isInspiration;
    /**
     * Each list starts empty, so fromJson can add to it, and a product built from a map without
     * that array still has an empty list rather than null.
     */
    private RealmList<LocalProductAttribute> attributes = new RealmList<>();
    /**
     * Holds only the attributes marked filter; these same objects are also in attributes.
     */
    private RealmList<LocalProductAttribute> filters = new RealmList<>();
    /**
     * One entry per element of the map's colors array, in the array's order.
     */
    private RealmList<OfflineBatchedLabColor> labs = new RealmList<>();
    private RealmList<OfflineSpectralColor> spectra = new RealmList<>();
    private RealmList<LocalProductImage> images = new RealmList<>();

    public LocalProductDetail() {
    }

    /**
     * Returns the filter list field itself, so changes through it change this product.
     */
    public Collection<LocalProductAttribute> internalProductFilters() {
        return filters;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getVendorOrder() {
        return vendorOrder;
    }

    @Override
    public boolean isInspiration() {
        return isInspiration;
    }

    @Override
    public List<LocalProductAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public List<OfflineBatchedLabColor> getColors() {
        return labs;
    }

    @Override
    public List<OfflineSpectralColor> getSpectra() {
        return spectra;
    }

    @Override
    public List<LocalProductImage> getImages() {
        return images;
    }

    /**
     * Reads the product map written for search results: uuid, name, code, vendor_order,
     * is_inspiration, attributes [{k, v, kt, vt, filter}], colors [{index, batch, lab {L, a, b,
     * illuminant, observer}}], spectra [{start, step, curve}] and images [{url, type}]. Attributes
     * marked filter are also the product's filters.
     */
    public static LocalProductDetail fromJson(JsonObject json) {
        LocalProductDetail p = new LocalProductDetail();
        // uuid is required: for a missing key Gson's get returns null and getAsString then throws
        // a NullPointerException.
        p.uuid = json.get("uuid").getAsString();
        // Optional fields fall back to defaults: name and code to null, vendor order to 0, and
        // is_inspiration to false.
        p.name = json.has("name") ? json.get("name").getAsString() : null;
        p.code = json.has("code") ? json.get("code").getAsString() : null;
        p.vendorOrder = json.has("vendor_order") ? json.get("vendor_order").getAsInt() : 0;
        p.isInspiration = json.has("is_inspiration") && json.get("is_inspiration").getAsBoolean();

        for (JsonElement e : array(json, "attributes")) {
            JsonObject a = e.getAsJsonObject();
            // A missing filter flag means not a filter, whereas k, v, kt and vt must all be
            // present.
            boolean isFilter = a.has("filter") && a.get("filter").getAsBoolean();
            LocalProductAttribute attribute = new LocalProductAttribute(a.get("k").getAsString(), a.get("v").getAsString(),
                    a.get("kt").getAsString(), a.get("vt").getAsString(), isFilter);
            p.attributes.add(attribute);
            // The same attribute object is added to both lists, so a change to it shows in both.
            if (isFilter)
                p.filters.add(attribute);
        }

        for (JsonElement e : array(json, "colors")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject lab = c.getAsJsonObject("lab");
            // Each colour records p.uuid as its owner, so uuid must be read before this loop; the
            // map's index becomes the stored position.
            p.labs.add(new OfflineBatchedLabColor(p.uuid, c.get("index").getAsInt(), c.get("batch").getAsString(),
                    new Lab(lab.get("L").getAsDouble(), lab.get("a").getAsDouble(), lab.get("b").getAsDouble(),
                            Illuminants.fromString(lab.get("illuminant").getAsString()),
                            Observer.fromString(lab.get("observer").getAsString()))));
        }

        for (JsonElement e : array(json, "spectra")) {
            JsonObject s = e.getAsJsonObject();
            // Values keep the array's order, one per step from start; for example, with start 400
            // and step 10 the third value belongs to 420.
            List<Double> curve = new ArrayList<>();
            for (JsonElement v : s.getAsJsonArray("curve"))
                curve.add(v.getAsDouble());
            p.spectra.add(new OfflineSpectralColor(s.get("start").getAsInt(), s.get("step").getAsInt(), curve));
        }

        for (JsonElement e : array(json, "images")) {
            JsonObject image = e.getAsJsonObject();
            // type is optional and becomes null when missing; url is required.
            p.images.add(new LocalProductImage(image.get("url").getAsString(), image.has("type") ? image.get("type").getAsString() : null));
        }
        return p;
    }

    private static Iterable<JsonElement> array(JsonObject json, String key) {
        // A missing array reads as an empty list, so the loop over it adds nothing.
        return json.has(key) ? json.getAsJsonArray(key) : new ArrayList<>();
    }
}
