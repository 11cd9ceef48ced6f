/*
 * Realm-persisted product attribute holding a key and a value, their translated forms and a filter
 * flag. Equality rests on key and value alone, and the hash comes from ProductAttribute.hashCode,
 * so translations and the flag never affect either.
 */
package com.welnemex.product;

import com.welnemex.RealmManager;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Objects;

@RealmClass(name = RealmManager.Schemas.ATTRIBUTES)
public class LocalProductAttribute extends RealmObject implements ProductAttribute {

    private String key;
    private String val;
    private String keyTranslated;
    private String valTranslated;
    private boolean isFilter;
    private int kvHash;

    public LocalProductAttribute() {
    }

    public LocalProductAttribute(String key, String value, String translatedKey, String translatedValue, boolean isFilter) {
        this.key = key;
        this.val = value;
        this.keyTranslated = translatedKey;
        this.valTranslated = translatedValue;
        this.isFilter = isFilter;
        // kvHash stores ProductAttribute.hashCode computed from the values just set. The copy
        // constructor reaches it through this constructor; the empty constructor does not set it.
        this.kvHash = ProductAttribute.hashCode(this);
    }

    public LocalProductAttribute(LocalProductAttribute other) {
        this(other.getKey(), other.getValue(), other.getTranslatedKey(), other.getTranslatedValue(), other.isFilter());
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return val;
    }

    @Override
    public String getTranslatedKey() {
        return keyTranslated;
    }

    @Override
    public String getTranslatedValue() {
        return valTranslated;
    }

    public boolean isFilter() {
        return isFilter;
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any ProductAttribute, not only this class. Two attributes that differ only in
        // translations or isFilter compare equal.
        if (!(o instanceof ProductAttribute)) return false;
        ProductAttribute other = (ProductAttribute) o;
        return Objects.equals(key, other.getKey()) && Objects.equals(val, other.getValue());
    }

    @Override
    public int hashCode() {
        return ProductAttribute.hashCode(this);
    }
}
