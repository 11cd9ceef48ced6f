/*
 * Collects the settings of one product search; ProductManager.search reads them to choose the
 * remote or local provider and a colour or text search. Defaults are 25 results from skip 0, D50
 * with the two-degree observer, DeltaE2000 up to 10, no filters and a local search.
 * isInspirationSearch(boolean) and preferOnline return this so they can be chained; the other
 * setters return nothing.
 */
package com.welnemex.search;

import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one product search: a colour term or a text term, filters, paging, sorting
 * and the colour-difference settings.
 */
public class ProductSearch {

    /**
     * Each key, lowercased ("Vendor Order" becomes vendorOrder), is a LocalProductDetail field.
     */
    private static final String[] SORT_KEYS = {"Name", "Code", "Vendor Order"};

    private int limit = 25;
    private int skip = 0;
    private ColorSearchTerm colorSearchTerm;
    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;
    private String targetBatch;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    private double maximumAcceptableDeltaE = 10.0;
    private String searchTerm;
    private Collection<SearchFilter> searchFilters = new ArrayList<>();
    /**
     * Boxed: stays null until isInspirationSearch(boolean) is called, which keeps "not set" apart
     * from an explicit false.
     */
    private Boolean inspirationSearch;
    private boolean preferOnline = false;
    /**
     * Keeps insertion order, so the first key given to setSortOrder is the first sort; the map
     * object itself is never replaced.
     */
    private final LinkedHashMap<String, Boolean> sorts = new LinkedHashMap<>();

    public static String[] allSortKeys() {
        // Returns a copy, so callers cannot change the shared keys.
        return SORT_KEYS.clone();
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    public void setColorSearchTerm(ColorSearchTerm colorSearchTerm) {
        this.colorSearchTerm = colorSearchTerm;
    }

    public boolean hasAdjustedLabColor() {
        // False both when there is no colour term and when the term has no adjusted colour.
        return colorSearchTerm != null && colorSearchTerm.getAdjustedLabColor() != null;
    }

    public Illuminants getTargetIlluminant() {
        return targetIlluminant;
    }

    public void setTargetIlluminant(Illuminants targetIlluminant) {
        this.targetIlluminant = targetIlluminant;
    }

    public Observer getTargetObserver() {
        return targetObserver;
    }

    public void setTargetObserver(Observer targetObserver) {
        this.targetObserver = targetObserver;
    }

    public String getTargetBatch() {
        return targetBatch;
    }

    public ColorDelta.Types getColorDeltaType() {
        return colorDeltaType;
    }

    public void setColorDeltaType(ColorDelta.Types colorDeltaType) {
        this.colorDeltaType = colorDeltaType;
    }

    public double getMaximumAcceptableDeltaE() {
        return maximumAcceptableDeltaE;
    }

    public void setMaximumAcceptableDeltaE(double maximumAcceptableDeltaE) {
        this.maximumAcceptableDeltaE = maximumAcceptableDeltaE;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public Collection<SearchFilter> getSearchFilters() {
        // Returns the collection itself; changes made by the caller reach this search.
        return searchFilters;
    }

    public void setSearchFilters(Collection<SearchFilter> searchFilters) {
        // Copies the collection, so later changes to the caller's one do not affect this search; a
        // null argument throws.
        this.searchFilters = new ArrayList<>(searchFilters);
    }

    public Boolean isInspirationSearch() {
        return inspirationSearch;
    }

    public ProductSearch isInspirationSearch(boolean inspirationSearch) {
        this.inspirationSearch = inspirationSearch;
        return this;
    }

    public boolean isPreferOnline() {
        return preferOnline;
    }

    public ProductSearch preferOnline(boolean preferOnline) {
        this.preferOnline = preferOnline;
        return this;
    }

    public Map<String, Boolean> getSorts() {
        // Returns the live map, not a copy.
        return sorts;
    }

    public void setSortOrder(Map<String, Boolean> sortOrder) {
        // Old sorts are cleared first, and the new ones keep the iteration order of sortOrder.
        sorts.clear();
        sorts.putAll(sortOrder);
    }
}
