package com.welnemex.product;

/**
 * One search hit: the detached product, its colour distance (null when the source gave none),
 * and which colour and batch matched.
 */
public class SearchResult {

    private final Product product;
    private final Double dE;
    private final int matchingColorIndex;
    private final String batch;

    public SearchResult(Product product, Double dE, int matchingColorIndex, String batch) {
        this.product = product;
        this.dE = dE;
        this.matchingColorIndex = matchingColorIndex;
        this.batch = batch;
    }

    /**
     * Autoboxes dE, so results built here never carry a null distance; the colour index is 0 and
     * the batch null.
     */
    public SearchResult(Product product, double dE) {
        this(product, dE, 0, null);
    }

    public Product getProduct() {
        return product;
    }

    public Double getDeltaE() {
        return dE;
    }

    public int getMatchingColorIndex() {
        return matchingColorIndex;
    }

    public String getBatch() {
        return batch;
    }
}
