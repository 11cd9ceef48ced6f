package com.welnemex.search.sql;

import com.welnemex.search.SearchFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * SQL over the product_filters table.
 */
class Commands {

    /**
     * The distinct (filterKey, translatedValue) pairs of the products that have, for every given
     * filter, a row whose hash is one of that filter's hashes. One "?" per hash, in the order of
     * prepareFilterSelectionArgs; with no filters every pair is selected.
     */
    static StringBuilder prepareFilterSelectionQuery(Collection<SearchFilter> filters) {
        StringBuilder sql = new StringBuilder("SELECT DISTINCT filterKey, translatedValue FROM product_filters");
        String joiner = " WHERE ";
        for (SearchFilter filter : filters) {
            // Each filter adds one IN subquery joined by AND: a product must match every filter,
            // but any one hash within a filter. Filters with 2 and 1 hashes give "hash IN (?, ?)"
            // then "hash IN (?)" and three arguments.
            sql.append(joiner).append("productUUID IN (SELECT productUUID FROM product_filters WHERE hash IN (");
            int count = filter.toHashArray().length;
            for (int i = 0; i < count; i++)
                sql.append(i == 0 ? "?" : ", ?");
            sql.append("))");
            joiner = " AND ";
        }
        return sql;
    }

    static String[] prepareFilterSelectionArgs(Collection<SearchFilter> filters) {
        List<String> args = new ArrayList<>();
        for (SearchFilter filter : filters)
            for (Integer hash : filter.toHashArray())
                args.add(String.valueOf(hash));
        return args.toArray(new String[0]);
    }
}
