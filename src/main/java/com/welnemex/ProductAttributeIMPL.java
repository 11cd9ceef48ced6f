/*
 * An immutable filter attribute with a key, a value and their translations, compared by key and
 * value only.
 */
package com.welnemex;

import com.welnemex.product.ProductAttribute;

import java.util.Objects;

/**
 * A key/value attribute built from a JS filter descriptor; equal when key and value are equal.
 */
class ProductAttributeIMPL implements ProductAttribute {

    private final String key;
    private final String value;
    private final String translatedKey;
    private final String translatedValue;

    ProductAttributeIMPL(String key, String value, String translatedKey, String translatedValue) {
        this.key = key;
        this.value = value;
        this.translatedKey = translatedKey;
        this.translatedValue = translatedValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getTranslatedKey() {
        return translatedKey;
    }

    @Override
    public String getTranslatedValue() {
        return translatedValue;
    }

    /**
     * Translations are ignored, so two attributes that differ only in translated text are equal,
     * and any ProductAttribute implementation can match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProductAttribute
                && Objects.equals(key, ((ProductAttribute) o).getKey())
                && Objects.equals(value, ((ProductAttribute) o).getValue());
    }

    @Override
    public int hashCode() {
        // Delegates to the interface's static hash helper.
        return ProductAttribute.hashCode(this);
    }
}
