/*
 * Sends product searches and filter queries to a remote search service over Retrofit and turns its
 * JSON replies into SearchFilter collections, value maps and SearchResult lists. Each public
 * method builds a request map with getFilterRequestBody or getRequestBody, runs the call
 * synchronously with execute(), and parses the reply in executeAllFiltersCall, executeCall or
 * executeSearch. A non-successful HTTP status is turned into an IOException. Callers then catch it
 * and repeat the same request through a new LocalSearchProvider. The session token and
 * subscription ID given to the constructor go with every call.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RemoteSearchProvider implements SearchProvider {

    private final String sessionToken;
    private final ColorCloudSearchService mSearchService;
    private final long subscriptionID;

    RemoteSearchProvider(String sessionToken, long subscriptionID) {
        this.sessionToken = sessionToken;
        this.subscriptionID = subscriptionID;

        // The base URL comes from ColorCloudSearchService.setting under the given key, with the
        // built https URL as the default. All three timeouts are 60 seconds, and Gson turns the
        // request maps into JSON bodies and replies into JsonObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ColorCloudSearchService.setting("welnemex.search.url", new HttpUrl.Builder()
                        .scheme("https")
                        .host("search-api.example")
                        .addPathSegment("ss")
                        .addPathSegment("")
                        .build()
                ))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mSearchService = retrofit.create(ColorCloudSearchService.class);
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean includeInspirationSearch, Collection<SearchFilter> selectedFilters) {
        // Passing null to getFilterRequestBody sends an empty attribute filter, so the server
        // reports every filter without narrowing. Only an IOException switches to the local
        // provider. Other runtime errors, such as a missing JSON field, reach the caller.
        Collection<SearchFilter> payload;
        try {
            if (includeInspirationSearch) {
                payload = executeAllFiltersCall(mSearchService.fetchInspirationFilters2(sessionToken, subscriptionID, getFilterRequestBody(null)));
            } else {
                payload = executeAllFiltersCall(mSearchService.fetchFilters2(sessionToken, subscriptionID, getFilterRequestBody(null)));
            }
        } catch (IOException ex) {
            return new LocalSearchProvider().fetchAllFilters(includeInspirationSearch, selectedFilters);
        }

        return payload;
    }


    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> filters) throws IOException {
        return executeCall(mSearchService.fetchInspirationFilters2(sessionToken, subscriptionID, getFilterRequestBody(filters)));
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> filters) throws IOException {
        return executeCall(mSearchService.fetchFilters2(sessionToken, subscriptionID, getFilterRequestBody(filters)));
    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean includeInspirationSearch, Collection<SearchFilter> filters) {
        // Any IOException from either remote call is logged, and the same request is then answered
        // by a fresh LocalSearchProvider, so callers never see the failure.
        try {
            if (includeInspirationSearch)
                return fetchInspirationFilters(filters);
            return fetchProductFilters(filters);
        } catch (IOException e) {
            Log.e("Variable-SDK", "failed to fetchFilters using local", e);
            return new LocalSearchProvider().fetchFilters(includeInspirationSearch, filters);
        }
    }

    private Collection<SearchFilter> executeAllFiltersCall(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException();
        }
        JsonObject root = response.body();
        JsonArray filters = root.getAsJsonArray("available_filters");
        // The comparator sorts filters by key in descending, case-insensitive order. A second
        // filter whose key differs only in case counts as a duplicate and is dropped, so the first
        // one seen is kept.
        Set<SearchFilter> set = new TreeSet<>((o1, o2) -> o2.getKey().compareToIgnoreCase(o1.getKey()));

        for (JsonElement filter : filters) {
            SearchFilter searchFilter = new SearchFilter(filter.getAsJsonObject().get("filter_key").getAsString());
            for (JsonElement value : filter.getAsJsonObject().getAsJsonArray("filter_values")) {
                // The filter key and value fill both the raw and translated slots of each
                // attribute, because the reply carries no separate translations.
                ProductAttribute attribute = new LocalProductAttribute(filter.getAsJsonObject().get("filter_key").getAsString(),
                        value.getAsJsonObject().get("filter_value").getAsString(),
                        filter.getAsJsonObject().get("filter_key").getAsString(),
                        value.getAsJsonObject().get("filter_value").getAsString(),
                        true);
                searchFilter.add(attribute);
            }
            set.add(searchFilter);
        }

        return set;
    }

    private static Map<String, Collection<String>> executeCall(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException();
        }
        JsonObject root = response.body();
        JsonArray filters = root.getAsJsonArray("available_filters");
        // When the narrowed "available_filters" list is empty, the method falls back to
        // "all_filters". The result maps each filter key to its set of values, with duplicate
        // values removed.
        if (filters.size() == 0) {
            filters = root.getAsJsonArray("all_filters");
        }

        Map<String, Collection<String>> output = new HashMap<>();
        for (JsonElement filter : filters) {
            String key = filter.getAsJsonObject().get("filter_key").getAsString();
            Collection<String> values = new HashSet<>();
            for (JsonElement value : filter.getAsJsonObject().getAsJsonArray("filter_values")) {
                values.add(value.getAsJsonObject().get("filter_value").getAsString());
            }

            output.put(key, values);
        }

        return output;
    }

    private static Map<String, Object> getFilterRequestBody(Collection<SearchFilter> filters) {
        final Map<String, Object> entity = new HashMap<>();
        entity.put("lang", "en");

        Map<String, Collection<String>> rolldownFilters = new HashMap<>();

        // Attributes from every given filter are merged by attribute key into sets. For example,
        // two filters holding color=Red and color=Blue, red give
        // {"lang":"en","filter":{"attributes":{"color":["Red","Blue"]}}}.
        if (filters != null) {

            filters.stream()
                    .flatMap(filter -> filter.getAttributes().stream())
                    .forEach(attribute -> {
                        Collection<String> values = rolldownFilters.get(attribute.getKey());
                        if (values == null) {
                            values = new HashSet<>();
                            rolldownFilters.put(attribute.getKey(), values);
                        }
                        values.add(attribute.getValue());
                    });

        }
        Map<String, Object> values = new HashMap<>();
        values.put("attributes", rolldownFilters);
        entity.put("filter", values);

        return entity;
    }

    @Override
    public List<SearchResult> searchColor(ProductSearch productSearch) {
        // Any exception at all, not only an I/O error, makes the search fall back to the local
        // provider.
        try {
            return executeSearch(productSearch);
        } catch (Exception ex) {
            return new LocalSearchProvider().searchColor(productSearch);
        }
    }

    @Override
    public List<SearchResult> searchText(ProductSearch productSearch) {
        try {
            return executeSearch(productSearch);
        } catch (Exception ex) {
            return new LocalSearchProvider().searchText(productSearch);
        }
    }

    private List<SearchResult> executeSearch(ProductSearch productSearch) throws Exception {
        Map<String, Object> entity = getRequestBody(productSearch);
        Call<JsonObject> call = mSearchService.searchProducts(sessionToken, subscriptionID, entity);
        Response<JsonObject> response = call.execute();
        if (response.isSuccessful() == false) {
            throw new IOException();
        }

        JsonObject root = response.body();
        JsonArray products = root.getAsJsonArray("products");
        // "count" only sets the starting size of the list. The loop still adds exactly one result
        // per element of "products".
        int numberOfProducts = root.get("count").getAsInt();
        List<SearchResult> results = new ArrayList<>(numberOfProducts);

        for (JsonElement product : products) {
            // dE stays null when the server sent no colour distance. The matched colour index
            // defaults to 0 and the matched batch to null.
            Double dE = product.getAsJsonObject().has("dE")
                    ? product.getAsJsonObject().get("dE").getAsDouble()
                    : null;

            int matchedColorIdx = 0;
            if (product.getAsJsonObject().has("matched_color_index")) {
                matchedColorIdx = product.getAsJsonObject().get("matched_color_index").getAsInt();
            }

            String matchedBatch = null;
            if (product.getAsJsonObject().has("matched_batch")) {
                matchedBatch = product.getAsJsonObject().get("matched_batch").getAsString();
            }

            results.add(new SearchResult(Product.create(product.getAsJsonObject()), dE, matchedColorIdx, matchedBatch));
        }


        return results;
    }

    private static Map<String, Object> getRequestBody(ProductSearch productSearch) {
        final Map<String, Object> entity = new HashMap<>();
        entity.put("limit", productSearch.getLimit());
        entity.put("skip", productSearch.getSkip());
        entity.put("lang", "en");
        entity.put("includeDE", true);

        Map<String, Collection<String>> attributes = new HashMap<>();
        for (SearchFilter filter : productSearch.getSearchFilters()) {
            attributes.put(filter.getKey(), filter.getValues());
        }
        Map<String, Object> filter = new HashMap<>();

        // For an inspiration search, "Inspirations" is added to the category values so that
        // results include that category.
        if (productSearch.isInspirationSearch()) {

            Collection<String> inspirationCategories = attributes.get("category");
            if (inspirationCategories == null) {
                inspirationCategories = new ArrayList<>();
            }
            inspirationCategories.add("Inspirations");
            attributes.put("category", inspirationCategories);
        }

        filter.put("attributes", attributes);

        entity.put("filter", filter);

        if (TextUtils.isEmpty(productSearch.getSearchTerm()) == false) {
            entity.put("text_term", productSearch.getSearchTerm());
        }

        /**
         * Prep sort orders.
         */
        List<Map<String, String>> sorts = new ArrayList<>();
        // Each sort becomes its own single-entry map. The key is lowercased, "Vendor Order" is
        // sent as "vendor_order", and true means ascending. For example, Price=false gives
        // {"price":"DESC"}.
        for (Map.Entry<String, Boolean> sort : productSearch.getSorts().entrySet()) {
            String field = sort.getKey().toLowerCase();
            if (sort.getKey().equals("Vendor Order")) {
                field = "vendor_order";
            }
            Map<String, String> map = new HashMap<>();

            map.put(field, sort.getValue() ? "ASC" : "DESC");

            sorts.add(map);
        }

        entity.put("sort", sorts);

        /**
         * Set up color search
         */
        if (productSearch.getColorSearchTerm() != null) {
            ColorSearchTerm term = productSearch.getColorSearchTerm();
            // The adjusted colour is always sent converted to D50, whatever target illuminant the
            // search uses.
            LabColor adjustedLab = term.getAdjustedLabColor().toLab(Illuminants.D50);
            Map<String, Object> adjusted = new HashMap<>();
            adjusted.put("L", adjustedLab.getL());
            adjusted.put("a", adjustedLab.getA());
            adjusted.put("b", adjustedLab.getB());
            adjusted.put("illuminant", adjustedLab.getIlluminant().toString());
            adjusted.put("observer", adjustedLab.getObserverAngle().toString());

            entity.put("adjusted_lab", adjusted);

            // Colours for the requested illuminant and observer come first, and the D50 two-degree
            // colours are appended after them. Priority therefore follows this combined order,
            // starting at 0.
            List<BatchedLabColor> batchedLabColors = term.getBatchedLabColors(productSearch.getTargetIlluminant(), productSearch.getTargetObserver());

            List<BatchedLabColor> d50 = term.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);

            if (d50 != null) {
                batchedLabColors.addAll(d50);
            }

            entity.put("target_illuminant", productSearch.getTargetIlluminant());
            entity.put("target_observer", productSearch.getTargetObserver());
            if (productSearch.getTargetBatch() !=null) {
                entity.put("target_batch", productSearch.getTargetBatch());
            }

            if (batchedLabColors != null && batchedLabColors.isEmpty() == false) {
                List<Map<String, Object>> unifiedBatchLabs = new ArrayList<>();
                int priority = 0;
                for (BatchedLabColor color : batchedLabColors) {

                    Map<String, Object> map = new HashMap<>();
                    Map<String, Object> lab = new HashMap<>();

                    // Each batched colour is converted in its own illuminant, so the L, a and b
                    // values and the labels stay in that colour's native conditions.
                    LabColor convertedLabColor = color.toLab(color.getIlluminant());
                    lab.put("L", convertedLabColor.getL());
                    lab.put("a", convertedLabColor.getA());
                    lab.put("b", convertedLabColor.getB());
                    lab.put("illuminant", convertedLabColor.getIlluminant().toString());
                    lab.put("observer", convertedLabColor.getObserverAngle().toString());


                    map.put("device_lab", lab);
                    map.put("priority", priority);
                    map.put("device_batch", color.getBatch());
                    unifiedBatchLabs.add(map);
                    priority++;
                }
                entity.put("unifiedBatchLabs", unifiedBatchLabs);
                //the last element is sent as the primary device lab

                BatchedLabColor lastColor = batchedLabColors.get(batchedLabColors.size() - 1);
                HashMap<String, Object> device_lab = new HashMap<>();
                device_lab.put("L", lastColor.getL());
                device_lab.put("a", lastColor.getA());
                device_lab.put("b", lastColor.getB());
                device_lab.put("illuminant", lastColor.getIlluminant().toString());
                device_lab.put("observer", lastColor.getObserverAngle().toString());
                entity.put("device_lab", device_lab);
                entity.put("device_batch", lastColor.getBatch());
            }
        }

        // The search fields are wrapped under "search", next to an options object that always sets
        // disable_color_muse_unifications to true.
        Map<String, Object> payload = new HashMap<>();
        payload.put("search", entity);
        HashMap<String, Object> options = new HashMap<>();
        options.put("disable_color_muse_unifications", true);
        payload.put("options", options);

        return payload;
    }

}
