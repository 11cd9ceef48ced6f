/*
 * Answers product, filter and color searches from a local Realm database instead of a server. Each
 * public method opens its own Realm instance from realmConfig and closes it on return, copying
 * products out with copyFromRealm so the results outlive the instance. Color search scores every
 * stored batched Lab color that falls in a coarse box around each sample color. It keeps the
 * lowest delta E per product in a shared map, then sorts, pages and loads the matching products.
 * Text search combines a contains match on translated attributes with filter groups, an
 * inspiration flag and sort keys, then pages by index; the filter methods group stored filter
 * attributes by key.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.SearchResult;
import com.welnemex.search.sql.FiltersDatabaseHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

class LocalSearchProvider implements SearchProvider {

    /**
     * Best color match found so far for one product, with the batch that matched.
     */
    private static class BestMatch {
        /**
         * The delta E of the best match. Lower is closer, and a new match must be strictly lower
         * to replace it.
         */
        double dE;
        /**
         * The position of the matched color within the owning product's composition details.
         */
        int matchingColorIndex;
        String batch;

        public BestMatch(double dE, int matchingColorIndex, String batch) {
            set(dE, matchingColorIndex, batch);
        }

        public void set(double dE, int matchingColorIndex) {
            this.dE = dE;
            this.matchingColorIndex = matchingColorIndex;
        }

        public void set(double dE, int matchingColorIndex, String batch) {
            this.dE = dE;
            this.matchingColorIndex = matchingColorIndex;
            this.batch = batch;
        }
    }

    /**
     * Resolved once per provider from the current SDK configuration; every method opens a fresh
     * Realm instance with it.
     */
    private final RealmConfiguration realmConfig = RealmManager.getProductConfiguration(Variable.instance().getConfiguration());

    public LocalSearchProvider() {

    }


    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean inspirationFilters, Collection<SearchFilter> appliedFilters) {
        long start = System.currentTimeMillis();

        try (var realm = Realm.getInstance(realmConfig)) {
            var filters = new HashMap<String, SearchFilter>();

            // distinct on kvHash keeps one row per key/value pair, and freeze gives an immutable
            // snapshot of the results.
            var results = realm.where(LocalProductAttribute.class)
                    .equalTo("isFilter", true)
                    .distinct("kvHash")
                    .findAll().freeze();

            // Groups attributes by key: the first attribute with a new key creates its
            // SearchFilter, and later attributes with that key are added to it.
            results.stream().forEach(locAtt -> {
                var key = locAtt.getKey();

                var filter = filters.get(key);

                if (filter == null) {
                    filter = new SearchFilter(key);
                    filters.put(key, filter);
                }

                filter.add(new LocalProductAttribute(locAtt));
            });

            // An exception is logged and rethrown. The finally block logs the elapsed time in
            // either case.
            return filters.values();
        } catch (Exception e) {
            Log.e("Variable-SDK", "fetchAllFilters error", e);
            throw e;
        } finally {
            Log.d("Variable-SDK", "fetchAllFilters isInspiration: " + inspirationFilters + " took: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> searchFilters) {
        return executeFilterSearchUsingRealm(true, searchFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> searchFilters) {
        return executeFilterSearchUsingRealm(false, searchFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean inspirationFilters, Collection<SearchFilter> searchFilters) {
        // Only routes to one of the two wrappers, which both run the same Realm query with the
        // flag set accordingly.
        if (inspirationFilters)
            return fetchInspirationFilters(searchFilters);
        else
            return fetchProductFilters(searchFilters);
    }

    /**
     * Only inspirations, or only products, as inspirationFilters asks. Each filter adds its own
     * in() clause, and Realm joins these with AND. A product must match at least one value of
     * every filter. Errors are only logged, so the caller may get a partial or empty map.
     */
    private Map<String, Collection<String>> executeFilterSearchUsingRealm(boolean inspirationFilters, Collection<SearchFilter> searchFilters) {
        var ret = new HashMap<String, Collection<String>>();

        try (var realm = Realm.getInstance(realmConfig)) {
            var query = realm.where(LocalProductDetail.class).equalTo("isInspiration", inspirationFilters);

            // A null collection leaves the inspiration flag as the only condition.
            if (searchFilters != null)
                for (var filter: searchFilters)
                    query.in("filters.kvHash", filter.toHashArray());

            long start = System.currentTimeMillis();

            // Freezing lets the parallel stream's worker threads read the results. Each product's
            // filter attributes are flattened into one stream.
            var stream = query.findAll().freeze().parallelStream().flatMap(pd -> pd.internalProductFilters().stream()).parallel();

            stream.forEach(attr -> {
                var key = attr.getKey();

                // the stream is parallel, so the shared map is guarded
                synchronized (ret) {
                    var values = ret.get(key);
                    if (values == null) {
                        values = new HashSet<String>();
                        ret.put(key, values);
                    }

                    // Values go into a HashSet per key, so a value shared by many products appears
                    // once.
                    values.add(attr.getTranslatedValue());
                }
            });

            long end = System.currentTimeMillis();

            Log.d("Variable-SDK", "[executeFilters] " + (end-start) + " ms");
        } catch (Exception e) {
            Log.e("Variable-SDK", "fetch filters error", e);
        }

         return ret;
    }


    private Map<String, Collection<String>> executeFilterSearch(boolean inspirationFilters, Collection<SearchFilter> searchFilters) {
        var filters = FiltersDatabaseHelper.selectFilters(Variable.instance().getConfiguration(), inspirationFilters, searchFilters);

        if (filters.size() == 0)
            return filters;

        for (var filter: searchFilters) {
            var values = filters.get(filter.getKey());

            if (values == null) {
                filters.put(filter.getKey(), new HashSet<>());
            } else {
                values.addAll(filter.getValues());
            }
        }

        return filters;
    }


    private void compare(LabColor sample, OfflineBatchedLabColor stored, ProductSearch search, HashMap<String, BestMatch> best) {
        // Scores the stored color against the sample with the delta E type the search asks for.
        // The score is kept only if it beats both the search limit and the product's current best.
        // The limit is exclusive: with a maximum of 5, a dE of exactly 5.0 is dropped.
        double dE = stored.compare(search.getColorDeltaType(), sample);

        // check this to reduce map lookups
        if (dE >= search.getMaximumAcceptableDeltaE())
            return;

        // called from a parallel stream, so the shared map is guarded
        synchronized (best) {
            // Matches are keyed by the owning product's UUID, so colors of one product from
            // different batches or illuminants compete for a single entry. On an equal score, the
            // earlier entry stays.
            var match = best.get(stored.realmGet$owningProductUUID());

            if (match != null) {
                // if the current best is already less than the new proposal, we are done
                if (dE >= match.dE)
                    return;

                // a closer match replaces the best one, with its color index and batch
                match.set(dE, stored.realmGet$owningCompositionDetailPosition(), stored.getBatch());

            } else
                // no best match for color in this product, assign it
                best.put(stored.realmGet$owningProductUUID(), new BestMatch(dE, stored.realmGet$owningCompositionDetailPosition(), stored.getBatch()));
        }
    }

    @Override
    public List<SearchResult> searchColor(ProductSearch search) {
        try {
            try (var realm = Realm.getInstance(realmConfig)) {
                long start = System.currentTimeMillis();

                // A search without a color term fails here with NullPointerException, before any
                // query runs.
                var st = Objects.requireNonNull(search.getColorSearchTerm(), "expected a color search term");

                // A null list from the term is replaced by an empty one, and an empty list makes
                // the search return no results.
                List<BatchedLabColor> colors = st.getBatchedLabColors(search.getTargetIlluminant(), search.getTargetObserver());

                if (colors == null)
                    colors = new ArrayList<>();

                // add any "adjusted" colors if available
                // this uses D50 illuminant
                if (search.hasAdjustedLabColor() && search.getTargetBatch() == null) {
                    // Adjusted colors are searched only when no target batch is set. The D50,
                    // two-degree batched colors are then searched alongside the adjusted color
                    // itself.
                    var adjusted = st.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);

                    if (adjusted != null)
                        colors.addAll(adjusted);

                    colors.add(new BLC("adjusted", st.getAdjustedLabColor()));
                }

                // best match per product
                // map<product uuid, best match>
                var best = new HashMap<String, BestMatch>(search.getLimit() * 3);

                // The query is rebuilt for each color because labQueryWithBatch appends conditions
                // to it. Reusing one query would AND the boxes of several colors together.
                for (var bc: colors) {
                    var query = buildRealmQuery(realm, search);

                    query = labQueryWithBatch(query, bc, bc.getIlluminant(), bc.getObserverAngle());

                    var result = query.findAll().freeze();

                    // Each sample is converted to Lab under its own illuminant. compare runs on
                    // several threads and updates best only under its lock.
                    result.parallelStream().forEach(o -> compare(bc.toLab(bc.getIlluminant()), o, search, best));
                }

                long end = System.currentTimeMillis();

                Log.d("Variable-SDK", "[search] forEach took " + (end - start ) + " ms");

                // A skip equal to the match count passes this check and then yields an empty page
                // through the stream's skip.
                if (best.size() == 0 || search.getSkip() > best.size())
                    return new ArrayList<>();

                start = System.currentTimeMillis();

                // Orders UUIDs by ascending delta E. Because the comparator never returns zero,
                // products with equal scores are all kept rather than dropped as duplicates.
                var sortedScores = new TreeSet<String>((uuid1, uuid2) -> {
                    int res = Double.compare(best.get(uuid1).dE, best.get(uuid2).dE);
                    return res == 0 ? 1 : res; // tie, return uuid2 first
                });

                sortedScores.addAll(best.keySet());

                end = System.currentTimeMillis();

                Log.d("Variable-SDK", "[search] sort  took " + (end - start ) + " ms");

                var ret = new ArrayList<SearchResult>(search.getLimit());

                start = System.currentTimeMillis();

                // grab actual objects from sorted results
                sortedScores
                        .stream()
                        .skip(search.getSkip())
                        .limit(search.getLimit())
                        .forEach(uuid -> {
                            // A product missing from the database is skipped, so a page can hold
                            // fewer results than the limit.
                            var result = realm.where(LocalProductDetail.class).equalTo("uuid", uuid).findFirst();

                            if (result == null)
                                return ;

                            var match = best.get(uuid);

                            if (match == null)
                                return;

                            // The detached copy stays usable after the Realm instance is closed.
                            ret.add(new SearchResult(realm.copyFromRealm(result), match.dE, match.matchingColorIndex, match.batch));
                        });

                end = System.currentTimeMillis();

                Log.d("Variable-SDK", "[search] building search results took " + (end - start) + " ms");

                return ret;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the part of a color query shared by all sample colors: filter groups on the owning
     * products and an optional inspiration flag.
     */
    private static RealmQuery<OfflineBatchedLabColor> buildRealmQuery(Realm realm, ProductSearch search) {
        var query = realm.where(OfflineBatchedLabColor.class);

        // first apply any filters to query
        if (!search.getSearchFilters().isEmpty()) {
            query = query.and().beginGroup();

            // Each filter is its own group requiring its key and one of its values. Consecutive
            // groups are joined with AND, so every filter must match.
            for (var filter: search.getSearchFilters())
                query = query.beginGroup().equalTo("products.filters.key", filter.getKey()).in("products.filters.val", filter.toValuesArray()).endGroup();

            query = query.endGroup();
        }

        // A null flag leaves both inspirations and products in the results.
        if (search.isInspirationSearch() != null)
            query = query.beginGroup().equalTo("products.isInspiration", search.isInspirationSearch()).endGroup();

        return query;
    }

    private static RealmQuery<OfflineBatchedLabColor> labQueryWithBatch(RealmQuery<OfflineBatchedLabColor> query, BatchedLabColor bc, Illuminants illuminant, Observer observer) {
        // Narrows candidates to the sample's batch, illuminant and observer, and to a box of plus
        // or minus 30 on each stored D50 Lab axis. With L at 50, only stored L values from 20 to
        // 80 are scored. Rows outside the box are never scored, whatever the maximum delta E.
        return query.beginGroup()
                        .equalTo("batch", bc.getBatch()).and()
                        .between("d50L", (float)bc.getL() - 30f, (float)bc.getL() + 30f).and()
                        .between("d50A", (float)bc.getA() - 30f, (float)bc.getA() + 30f).and()
                        .between("d50B", (float)bc.getB() - 30f, (float)bc.getB() + 30f).and()
                        .equalTo("illuminant", illuminant.name()).and()
                        .equalTo("observer", observer.name())
                .endGroup();
    }

    @Override
    public List<SearchResult> searchText(ProductSearch search) {
        long start, stop;

        try (var realm = Realm.getInstance(realmConfig)) {
            var query = realm.where(LocalProductDetail.class);

            String searchTerm = search.getSearchTerm();

            // A null or empty term adds no text condition. Otherwise the term matches anywhere in
            // a translated attribute value, ignoring case.
            if (!TextUtils.isEmpty(searchTerm))
                query = query.like("attributes.valTranslated", "*" + searchTerm + "*", Case.INSENSITIVE);

            var filters = search.getSearchFilters();

            if (!filters.isEmpty()) {
                query = query.beginGroup();

                for (var filter : filters)
                    query = query.beginGroup().equalTo("filters.key", filter.getKey()).in("filters.val", filter.toValuesArray()).endGroup();

                query = query.endGroup();
            }

            if (search.isInspirationSearch() != null)
                query = query.beginGroup().equalTo("isInspiration", search.isInspirationSearch()).endGroup();

            var sorts = search.getSorts();

            // Sort keys are taken in the map's iteration order, which sets their priority, and a
            // true value means ascending. For example, "Vendor Order" becomes "vendorOrder" and
            // "Name" becomes "name".
            if (sorts.size() > 0) {
                String[] sortBy = new String[sorts.size()];
                Sort[] order = new Sort[sorts.size()];

                int i = 0;
                for (var entry : sorts.entrySet()) {
                    var field = entry.getKey();

                    sortBy[i] = field.toLowerCase().replace("vendor order", "vendorOrder"); // the stored field is named vendorOrder
                    order[i++] = entry.getValue() ? Sort.ASCENDING : Sort.DESCENDING;
                }

                query.sort(sortBy, order);
            }

            start = System.currentTimeMillis();

            var results = query.findAll();

            stop = System.currentTimeMillis();

            Log.d("Variable-SDK", "executed query " + (stop - start) + " ms");

            // A skip equal to the result count passes here and yields an empty page, since startAt
            // then exceeds endAt.
            if (search.getSkip() > results.size())
                return new ArrayList<>();

            start = System.currentTimeMillis();

            var searchResults = new LinkedList<SearchResult>();

            // A negative skip starts at the first row.
            int startAt = Math.max(0, search.getSkip());
            // This is the inclusive last index. With 10 results, skip 4 and limit 3 it is 6,
            // giving rows 4 to 6; with only 5 results it is clamped to 4.
            int endAt = Math.min(results.size() - 1, (search.getSkip() + search.getLimit()) - 1);

            // Text results carry a score of zero and are copied out of Realm so they outlive the
            // instance.
            for (int i = startAt; i <= endAt && i <= endAt;)
                searchResults.addLast(new SearchResult(realm.copyFromRealm(results.get(i++)), 0));

            stop = System.currentTimeMillis();

            Log.d("Variable-SDK", "limit_and_skip took: " + (stop - start) + " ms");

            return searchResults;
        } catch (Exception e) {
            throw e;
        }
    }
}
