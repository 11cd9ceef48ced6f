/*
 * Callback that receives a fetched set of search filters.
 */
package com.welnemex.search;

public interface OnSearchFilterFetchListener {

    void onFilterFetch(SearchFilterSet filterSet);
}
