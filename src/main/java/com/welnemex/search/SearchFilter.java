/*
 * Groups the attribute values offered for one key and keeps each key/value pair only once; add,
 * addAll and remove are synchronized on the filter. getValues and the two array methods turn the
 * held attributes into raw values or into the hashes used by the filter query.
 */
package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * The selectable values of one attribute key. Each key/value pair is held once.
 */
public class SearchFilter {

    private final String key;
    private final List<ProductAttribute> attributes = new ArrayList<>();

    public SearchFilter(String key) {
        this.key = key;
    }

    public SearchFilter(String key, Collection<? extends ProductAttribute> attributes) {
        this(key);
        addAll(attributes);
    }

    public String getKey() {
        return key;
    }

    public synchronized boolean add(ProductAttribute attribute) {
        // Duplicates are found by key and value, not by equals, so a second object for the same
        // pair is dropped and add returns false.
        if (containsValue(a -> Objects.equals(a.getKey(), attribute.getKey()) && Objects.equals(a.getValue(), attribute.getValue())))
            return false;
        return attributes.add(attribute);
    }

    public synchronized void addAll(Collection<? extends ProductAttribute> other) {
        // Goes through add for each element, so duplicates inside other are dropped as well.
        for (ProductAttribute a : other)
            add(a);
    }

    public Collection<ProductAttribute> getAttributes() {
        return attributes;
    }

    public ProductAttribute getAttribute(Predicate<ProductAttribute> predicate) {
        for (ProductAttribute a : attributes)
            if (predicate.test(a))
                return a;
        return null;
    }

    public boolean containsValue(Predicate<ProductAttribute> predicate) {
        return getAttribute(predicate) != null;
    }

    public synchronized boolean remove(Predicate<ProductAttribute> predicate) {
        return attributes.removeIf(predicate);
    }

    /**
     * A new list of the raw values, which the caller may change.
     */
    public Collection<String> getValues() {
        List<String> values = new ArrayList<>(attributes.size());
        for (ProductAttribute a : attributes)
            values.add(a.getValue());
        return values;
    }

    public int sizeOfValues() {
        return attributes.size();
    }

    public Integer[] toHashArray() {
        // One hash per held pair, in list order, from ProductAttribute.hashCode, so the numbers
        // match the stored hash column.
        return attributes.stream().map(a -> ProductAttribute.hashCode(a)).toArray(Integer[]::new);
    }

    public String[] toValuesArray() {
        return getValues().toArray(new String[0]);
    }
}
