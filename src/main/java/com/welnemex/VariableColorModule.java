/*
 * Bridges SDK setup and catalogue search to JavaScript as the "VariableColor" module. initialize
 * stores the created SDK in the static variable field, and every other SDK-backed method rejects
 * with code "10" until it is set. The filter methods share one SearchFilterSet: initializeFilters
 * replaces it, and addFilter and removeFilter check the request against it before changing it.
 * Results are converted to WritableMaps by the convert overloads, and failures go through reject,
 * which unwraps CompletionException to find a VariableException code.
 */
package com.welnemex;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.error.VariableException;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.SearchResult;
import com.welnemex.search.OfflineBatchedLabColor;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;

import java.util.List;
import java.util.Collection;
import java.util.Objects;

import java8.util.concurrent.CompletionException;

/**
 * The SDK start and the product catalogue: database download, product search and search filters.
 */
public class VariableColorModule extends ReactContextBaseJavaModule {

    /**
     * Static and volatile: set on a callback thread by initialize, read by other methods and by
     * LowPowerSearchAndConnect.
     */
    public static volatile Variable variable;

    /**
     * Replaced by each initializeFilters call; addFilter and removeFilter act on the latest set.
     */
    private SearchFilterSet filterSet;

    public VariableColorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "VariableColor";
    }

    /**
     * Keys: developer_token, or device_api_key, platform_key, session_token and subscription_id;
     * package_id.
     */
    @ReactMethod
    public void initialize(ReadableMap config, Promise promise) {
        final Configuration configuration;
        try {
            // Missing keys are passed to the builder as read from the map; create decides which
            // combinations are valid.
            Configuration.Builder builder = new Configuration.Builder(getReactApplicationContext())
                    .setDeveloperToken(config.getString("developer_token"))
                    .setDeviceApiKey(config.getString("device_api_key"))
                    .setPlatformKey(config.getString("platform_key"))
                    .setSessionToken(config.getString("session_token"));
            // JavaScript numbers arrive as doubles and are cast, so 42.0 becomes 42 and a fraction
            // is truncated.
            if (config.hasKey("subscription_id"))
                builder.setSubscriptionID((long) config.getDouble("subscription_id"));
            if (config.hasKey("package_id"))
                builder.setPackageID((long) config.getDouble("package_id"));
            configuration = builder.create();
        } catch (IllegalArgumentException e) {
            // Builder validation errors are reported with code "9002".
            promise.reject("9002", e.getMessage());
            return;
        }

        // The SDK is stored before the promise resolves with true, so calls made after the resolve
        // see it.
        Variable.initialize(configuration, sdk -> {
            variable = sdk;
            promise.resolve(true);
        }, error -> reject(promise, error));
    }

    @ReactMethod
    public void downloadProducts(Promise promise) {
        if (variable == null) {
            promise.reject("10", "sdk-not-initialized");
            return;
        }
        // Each progress update is sent as an event with an int "progress"; the promise resolves
        // only after the download completes.
        variable.getProductManager().download(progress -> {
            WritableMap event = Arguments.createMap();
            event.putInt("progress", progress);
            Utility.sendEvent(getReactApplicationContext(), Utility.EventNames.PRODUCT_DOWNLOAD_PROGRESS, event);
        }).thenRun(() -> promise.resolve(true)).exceptionally(e -> reject(promise, e));
    }

    /**
     * Params as read by JSONUtility.parseSearchParams; answers an array of result maps.
     */
    @ReactMethod
    public void searchProducts(ReadableMap params, Promise promise) {
        if (variable == null) {
            promise.reject("10", "sdk-not-initialized");
            return;
        }
        // Parse, search and convert are chained, so a failure in any step reaches reject.
        JSONUtility.parseSearchParams(params)
                .thenApply(search -> variable.getProductManager().search(search))
                .thenAccept(results -> {
                    WritableArray array = Arguments.createArray();
                    for (SearchResult r : results)
                        array.pushMap(convert(r));
                    promise.resolve(array);
                }).exceptionally(e -> reject(promise, e));
    }

    /**
     * Starts a new filter set. Options: search_type ("inspirations" or products) and online_mode
     * ("online" or "offline").
     */
    @ReactMethod
    public void initializeFilters(ReadableMap options, Promise promise) {
        if (variable == null) {
            promise.reject("10", "sdk-not-initialized");
            return;
        }
        // search_type is compared ignoring case; online_mode must match exactly, and any other
        // value leaves the set's default preference.
        SearchFilterSet set = new SearchFilterSet()
                .isInspirationsFilterSet("inspirations".equalsIgnoreCase(options.getString("search_type")));
        if ("online".equals(options.getString("online_mode")))
            set.preferOnline(true);
        else if ("offline".equals(options.getString("online_mode")))
            set.preferOnline(false);
        // Stored before initialize answers, so addFilter can reach the set while it is still
        // initializing.
        filterSet = set;
        set.initialize(s -> promise.resolve(JSONUtility.convert(s)));
    }

    @ReactMethod
    public void addFilter(String key, String value, Promise promise) {
        SearchFilterSet set = filterSet;
        if (set == null) {
            promise.reject("8001", "filters-not-initialized");
            return;
        }
        // A value not offered in any filter is rejected with "8001".
        if (!contains(set.getAllFilters(), key, value)) {
            promise.reject("8001", "unknown filter " + key + ": " + value);
            return;
        }
        // The set answers nothing for a value already selected or a key no longer available.
        if (contains(set.getSelectedFilters(), key, value) || (!set.getSelectedValues(key).isEmpty() && set.getAvailableSearchFilter(key) == null)) {
            promise.resolve(JSONUtility.convert(set));
            return;
        }
        // Resolves with the updated set once it has applied the value.
        set.add(key, value, s -> promise.resolve(JSONUtility.convert(s)));
    }

    @ReactMethod
    public void removeFilter(String key, String value, Promise promise) {
        SearchFilterSet set = filterSet;
        if (set == null) {
            promise.reject("8001", "filters-not-initialized");
            return;
        }
        // Removing a value that is not selected resolves with the current state and changes
        // nothing.
        if (!contains(set.getSelectedFilters(), key, value)) {
            promise.resolve(JSONUtility.convert(set));
            return;
        }
        set.remove(key, value, s -> promise.resolve(JSONUtility.convert(s)));
    }

    /** Matches the way the set does: key or translated key, and the value or its translation ignoring case. */
    private static boolean contains(Collection<SearchFilter> filters, String key, String value) {
        // Returns on the first attribute whose key or translated key equals the key and whose
        // value equals, or whose translated value matches ignoring case.
        for (SearchFilter f : filters)
            for (ProductAttribute a : f.getAttributes())
                if ((key.equals(a.getKey()) || key.equals(a.getTranslatedKey()))
                        && (Objects.equals(value, a.getValue()) || value.equalsIgnoreCase(a.getTranslatedValue())))
                    return true;
        return false;
    }

    /**
     * Unwraps nested CompletionExceptions to the innermost cause. A VariableException gives its
     * own code, and anything else gives "9999" with the exception's text. Returns null so it fits
     * exceptionally.
     */
    private static Void reject(Promise promise, Throwable e) {
        Throwable cause = e;
        while (cause instanceof CompletionException && cause.getCause() != null)
            cause = cause.getCause();
        if (cause instanceof VariableException)
            promise.reject(String.valueOf(((VariableException) cause).getCode()), String.valueOf(cause.getMessage()));
        else
            promise.reject("9999", String.valueOf(cause));
        return null;
    }

    /**
     * dE is left out when the source gave none. The product map is the one Product.create reads.
     */
    static WritableMap convert(SearchResult result) {
        // matched_batch, like dE, is present only when the result has one.
        WritableMap map = Arguments.createMap();
        map.putMap("product", convert(result.getProduct()));
        if (result.getDeltaE() != null)
            map.putDouble("dE", result.getDeltaE());
        map.putInt("matched_color_index", result.getMatchingColorIndex());
        if (result.getBatch() != null)
            map.putString("matched_batch", result.getBatch());
        return map;
    }

    /**
     * Each list is written even when empty, so JavaScript always receives arrays.
     */
    static WritableMap convert(Product product) {
        WritableMap map = Arguments.createMap();
        map.putString("uuid", product.getUUID());
        map.putString("name", product.getName());
        map.putString("code", product.getCode());
        map.putInt("vendor_order", product.getVendorOrder());
        map.putBoolean("is_inspiration", product.isInspiration());

        WritableArray attributes = Arguments.createArray();
        for (LocalProductAttribute a : product.getAttributes()) {
            WritableMap m = JSONUtility.convert(a);
            // The filter flag is added to the map JSONUtility builds for each attribute.
            m.putBoolean("filter", a.isFilter());
            attributes.pushMap(m);
        }
        map.putArray("attributes", attributes);

        WritableArray colors = Arguments.createArray();
        for (OfflineBatchedLabColor c : product.getColors()) {
            WritableMap m = Arguments.createMap();
            // index comes from the color's owning composition detail position.
            m.putInt("index", c.realmGet$owningCompositionDetailPosition());
            m.putString("batch", c.getBatch());
            m.putMap("lab", JSONUtility.convert(c.toLab()));
            colors.pushMap(m);
        }
        map.putArray("colors", colors);

        WritableArray spectra = Arguments.createArray();
        for (OfflineSpectralColor s : product.getSpectra())
            spectra.pushMap(JSONUtility.convert(s));
        map.putArray("spectra", spectra);

        WritableArray images = Arguments.createArray();
        for (LocalProductImage image : product.getImages()) {
            WritableMap m = Arguments.createMap();
            m.putString("url", image.getUrl());
            m.putString("type", image.getType());
            images.pushMap(m);
        }
        map.putArray("images", images);
        return map;
    }
}
