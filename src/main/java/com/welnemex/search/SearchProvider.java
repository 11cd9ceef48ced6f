package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A source of filters and product searches: the local database or the remote search service.
 * Filter maps go from key to the values still available; an empty map means the selection matches
 * nothing.
 */
interface SearchProvider {

    /**
     * Returns SearchFilter objects, where the methods below return key-to-values maps.
     */
    Collection<SearchFilter> fetchAllFilters(boolean inspirationFilters, Collection<SearchFilter> appliedFilters);

    /**
     * Only these two fetches declare IOException.
     */
    Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> searchFilters) throws IOException;

    Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> searchFilters) throws IOException;

    Map<String, Collection<String>> fetchFilters(boolean inspirationFilters, Collection<SearchFilter> searchFilters);

    List<SearchResult> searchColor(ProductSearch search);

    List<SearchResult> searchText(ProductSearch search);
}
