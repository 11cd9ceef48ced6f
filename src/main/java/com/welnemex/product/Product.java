package com.welnemex.product;

import com.google.gson.JsonObject;
import com.welnemex.search.LocalProductDetail;
import com.welnemex.search.OfflineBatchedLabColor;

import java.util.List;

/**
 * A catalogue product, from the local database or from a remote search answer.
 */
public interface Product {

    String getUUID();

    String getName();

    String getCode();

    int getVendorOrder();

    boolean isInspiration();

    List<LocalProductAttribute> getAttributes();

    List<OfflineBatchedLabColor> getColors();

    List<OfflineSpectralColor> getSpectra();

    List<LocalProductImage> getImages();

    /**
     * Reads the product map that the bridge writes for a search result (see LocalProductDetail.fromJson).
     */
    static Product create(JsonObject json) {
        // Always yields a new unmanaged LocalProductDetail, so remote hits have the same type as
        // local ones.
        return LocalProductDetail.fromJson(json);
    }
}
