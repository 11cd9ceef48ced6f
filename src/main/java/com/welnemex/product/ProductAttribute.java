package com.welnemex.product;

import java.util.Objects;

/**
 * One key/value pair of a product, with the texts shown to the user.
 */
public interface ProductAttribute {

    String getKey();

    String getValue();

    String getTranslatedKey();

    String getTranslatedValue();

    /**
     * Depends only on the raw key and value, so every implementer gives the same number for the same
     * pair; it is stored as LocalProductAttribute.kvHash and in the filters database's hash column.
     */
    static int hashCode(ProductAttribute attribute) {
        // The key goes before the value; Objects.hash(null, null) is 961. Changing the formula or
        // the order makes stored hashes stop matching.
        return Objects.hash(attribute.getKey(), attribute.getValue());
    }
}
