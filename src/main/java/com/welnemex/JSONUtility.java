/*
 * Converts data between React Native bridge types, Gson trees and the SDK's color, product,
 * search, Bluetooth and error objects. Gson objects and arrays are mapped recursively into
 * WritableMap and WritableArray, and incoming ReadableMap and ReadableArray values are unpacked
 * into plain Java maps and lists. The overloaded convert methods build WritableMaps with fixed
 * keys for each SDK type. parseSearchParams reads a search request map on a background task and
 * returns a future ProductSearch, using parseSearchFilters for its filter list. The Map overload
 * of convert goes through Gson and convertJsonToMap, so numbers sent that way always arrive as
 * doubles.
 */
package com.welnemex;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.error.ZeroColorimetersDiscoveredException;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.search.ProductSearch;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;

public class JSONUtility {


    /**
     * Recurses into nested objects and arrays through convertJsonToArray. Every number goes out as
     * a double, so a JSON 3 becomes 3.0. A JsonNull value matches none of the branches, so its key
     * is left out of the result rather than set to null.
     */
    public static WritableMap convertJsonToMap(JsonObject jsonObject) {
        WritableMap map = new WritableNativeMap();

        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                map.putMap(key, convertJsonToMap(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                map.putArray(key, convertJsonToArray(value.getAsJsonArray()));
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    map.putBoolean(key, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    map.putDouble(key, primitive.getAsDouble());
                } else if (primitive.isString()) {
                    map.putString(key, primitive.getAsString());
                }
            }
        }
        return map;
    }

    /**
     * Uses the same element rules as convertJsonToMap; a JsonNull element is skipped, so [1, null,
     * 2] becomes [1.0, 2.0] and later indices shift down by one.
     */
    public static WritableArray convertJsonToArray(JsonArray jsonArray) {
        WritableArray array = new WritableNativeArray();
        for (JsonElement value : jsonArray) {
            if (value.isJsonObject()) {
                array.pushMap(convertJsonToMap(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                array.pushArray(convertJsonToArray(value.getAsJsonArray()));
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    array.pushBoolean(primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    array.pushDouble(primitive.getAsDouble());
                } else if (primitive.isString()) {
                    array.pushString(primitive.getAsString());
                }
            }
        }
        return array;
    }

    /**
     * Returns a HashMap, so key order from JavaScript is not kept. Null entries stay as keys
     * mapped to null, unlike the Gson path above, and nested maps and arrays become nested Map and
     * List values.
     */
    public static Map<String, Object> recursivelyDeconstructReadableMap(ReadableMap readableMap) {
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Map<String, Object> deconstructedMap = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    deconstructedMap.put(key, null);
                    break;
                case Boolean:
                    deconstructedMap.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Can be int or double.
                    deconstructedMap.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    deconstructedMap.put(key, readableMap.getString(key));
                    break;
                case Map:
                    deconstructedMap.put(key, recursivelyDeconstructReadableMap(readableMap.getMap(key)));
                    break;
                case Array:
                    deconstructedMap.put(key, recursivelyDeconstructReadableArray(readableMap.getArray(key)));
                    break;
                default:
                    // Reached only for a ReadableType not listed above; the whole conversion fails
                    // rather than dropping the key.
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }

        }
        return deconstructedMap;
    }

    public static List<Object> recursivelyDeconstructReadableArray(ReadableArray readableArray) {
        // Each add uses index i while the list holds exactly i items, so it appends and the list
        // keeps the source order.
        List<Object> deconstructedList = new ArrayList<>(readableArray.size());
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType indexType = readableArray.getType(i);
            switch (indexType) {
                case Null:
                    deconstructedList.add(i, null);
                    break;
                case Boolean:
                    deconstructedList.add(i, readableArray.getBoolean(i));
                    break;
                case Number:
                    deconstructedList.add(i, readableArray.getDouble(i));
                    break;
                case String:
                    deconstructedList.add(i, readableArray.getString(i));
                    break;
                case Map:
                    deconstructedList.add(i, recursivelyDeconstructReadableMap(readableArray.getMap(i)));
                    break;
                case Array:
                    deconstructedList.add(i, recursivelyDeconstructReadableArray(readableArray.getArray(i)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object at index " + i + ".");
            }
        }
        return deconstructedList;
    }

    /**
     * Groups descriptors by their k value: each distinct key gets one SearchFilter, and every
     * descriptor with that key adds one attribute to it in array order. Example: entries with k
     * brand/v A, k brand/v B and k finish/v matte yield two filters, brand with two attributes and
     * finish with one. The result is the HashMap's values view, so filter order is not fixed.
     */
    public static Collection<SearchFilter> parseSearchFilters(ReadableMap data, final String key) {
        final ReadableArray filterDescriptors = data.getArray(key);
        final Map<String, SearchFilter> filters = new HashMap<>();

        for (int i = 0; i < filterDescriptors.size(); ++i) {
            final ReadableMap descriptor = filterDescriptors.getMap(i);
            final String attrKey = descriptor.getString("k");
            final String attrVal = descriptor.getString("v");
            final String attrTranslatedValue = descriptor.getString("vt");
            final String attrTranslatedKey = descriptor.getString("kt");

            // The constructor takes the translated key before the translated value, the reverse of
            // the order they are read above.
            ProductAttributeIMPL newAttr = new ProductAttributeIMPL(attrKey, attrVal, attrTranslatedKey, attrTranslatedValue);
            SearchFilter filter;
            if (!filters.containsKey(attrKey)) {
                filter = new SearchFilter(attrKey);
                filters.put(attrKey, filter);
            }
            else {
                filter = filters.get(attrKey);
            }

            filter.add(newAttr);
        }

        return filters.values();
    }

    public static WritableMap convert(final LabColor color) {
        final WritableMap data = Arguments.createMap();
        data.putDouble("L", color.getL());
        data.putDouble("a", color.getA());
        data.putDouble("b", color.getB());
        // Illuminant and observer are sent as their toString forms.
        data.putString("illuminant", color.getIlluminant().toString());
        data.putString("observer", color.getObserverAngle().toString());
        return data;
    }

    public static WritableMap convert(final Map<String, Object> map) {
        // Round-trips through a Gson tree so nested maps, lists and objects are handled by
        // convertJsonToMap. A null map, or one that does not serialize to a JSON object, makes
        // getAsJsonObject throw.
        return JSONUtility.convertJsonToMap(new Gson().toJsonTree(map).getAsJsonObject());
    }

    /**
     * Uses the same k, v, kt and vt keys that parseSearchFilters reads.
     */
    public static WritableMap convert(final ProductAttribute attribute) {
        final WritableMap data = Arguments.createMap();
        data.putString("k", attribute.getKey());
        data.putString("v", attribute.getValue());
        data.putString("kt", attribute.getTranslatedKey());
        data.putString("vt", attribute.getTranslatedValue());
        return data;
    }

    /**
     * Returns null when the BLE service has no controller for the device, or when the controller
     * reports a type code not handled below, such as 1, 5 or 6, so callers must handle null.
     * Address, serial and name are written before that check, but the partly filled map is then
     * dropped.
     */
    public static WritableMap convert(final ConnectionManager manager, final BluetoothDevice connectedDevice) {
        final WritableMap connProps = Arguments.createMap();
        connProps.putString("peripheral_id", connectedDevice.getAddress());
        connProps.putString("serial", VariableUtil.parseSerial(connectedDevice));
        connProps.putString("name", connectedDevice.getName());

        final BlueGeckoController controller = manager.getBluetoothLEService().getBleDevice(connectedDevice);
        if (controller == null) return null;

        // Device type codes as reported by the controller
        switch (controller.getDeviceType()) {

            case 0:
                connProps.putString("deviceModel", "muse");
                connProps.putInt("rssi", controller.getRssiStrength());
                connProps.putString("serviceUUID", BluetoothLeService.GattServices.COLOR_MUSE);
                break;
            case 2:
                connProps.putString("deviceModel", "spectro");
                connProps.putInt("rssi", controller.getRssiStrength());
                connProps.putString("serviceUUID", BluetoothLeService.GattServices.SPECTRO);
                break;
            case 4:
                connProps.putString("deviceModel", "spectro_print");
                connProps.putInt("rssi", controller.getRssiStrength());
                connProps.putString("serviceUUID", BluetoothLeService.GattServices.SPECTRO_2);
                break;
            // Code 3 uses the same service UUID as code 2; only the model name differs.
            case 3:
                connProps.putString("deviceModel", "color_muse_pro");
                connProps.putInt("rssi", controller.getRssiStrength());
                connProps.putString("serviceUUID", BluetoothLeService.GattServices.SPECTRO);
                break;
            case 7:
                connProps.putString("deviceModel", "color_muse_2");
                connProps.putInt("rssi", controller.getRssiStrength());
                connProps.putString("serviceUUID", BluetoothLeService.GattServices.COLOR_MUSE_2);
                break;

            default:
                return null;
        }

        return connProps;
    }

    /**
     * Flattens every selected and every available filter into two attribute lists. The grouping by
     * filter is not kept, but each entry still carries its k, so a filter with three attributes
     * adds three entries.
     */
    public static WritableMap convert(final SearchFilterSet filterSet) {
        WritableMap map = Arguments.createMap();
        WritableArray selected = Arguments.createArray();
        for (SearchFilter f :
                filterSet.getSelectedFilters()) {
            for (ProductAttribute a :
                    f.getAttributes()) {
                selected.pushMap(JSONUtility.convert(a));
            }
        }
        map.putArray("selectedFilters", selected);
        WritableArray available = Arguments.createArray();
        for (SearchFilter f :
                filterSet.getAvailableFilters()) {
            for (ProductAttribute a :
                    f.getAttributes()) {
                available.pushMap(JSONUtility.convert(a));
            }
        }
        map.putArray("availableFilters", available);
        return map;
    }

    /**
     * All parsing runs inside supplyAsync, so a missing color_search_opts map or any other
     * exception completes the returned future exceptionally instead of throwing to the caller.
     * Optional keys that are absent leave ProductSearch's own values in place.
     */
    public static CompletableFuture<ProductSearch> parseSearchParams(final ReadableMap data) {
        return CompletableFuture.supplyAsync(() -> {
            final ProductSearch search = new ProductSearch();
            if (data.hasKey("limit")) {
                search.setLimit(data.getInt("limit"));
            }

            if (data.hasKey("skip")) {
                search.setSkip(data.getInt("skip"));
            }

            if (data.hasKey("color_term")) {
                search.setColorSearchTerm(new ColorSearch(data.getMap("color_term")));
            }

            final ReadableMap colorOpts = Objects.requireNonNull(data.getMap("color_search_opts"));
            if (colorOpts.hasKey("illuminant")) {
                search.setTargetIlluminant(Illuminants.fromString(Objects.requireNonNull(colorOpts.getString("illuminant"))));
            }

            if (colorOpts.hasKey("observer")) {
                search.setTargetObserver(Observer.fromString(Objects.requireNonNull(colorOpts.getString("observer"))));
            }

            if (colorOpts.hasKey("delta_e")) {
                // A delta_e string not in this list matches no case and leaves the delta type
                // unchanged.
                switch (Objects.requireNonNull(colorOpts.getString("delta_e"))) {
                    case "de_94_textiles":
                        search.setColorDeltaType(ColorDelta.Types.DeltaE_1994_Textiles);
                        break;

                    case "de_94_gfx":
                        search.setColorDeltaType(ColorDelta.Types.Delta_1994_GraphicArts);
                        break;

                    case "de_cmc_11":
                        search.setColorDeltaType(ColorDelta.Types.DeltaCMC_1_1);
                        break;

                    case "de_cmc_21":
                        search.setColorDeltaType(ColorDelta.Types.DeltaCMC_2_1);
                        break;

                    case "de_1976":
                        search.setColorDeltaType(ColorDelta.Types.DeltaE_1976);
                        break;

                    case "de_2000":
                        search.setColorDeltaType(ColorDelta.Types.DeltaE2000);
                        break;
                }
            }

            if (colorOpts.hasKey("max_delta_e")) {
                search.setMaximumAcceptableDeltaE(colorOpts.getDouble("max_delta_e"));
            }

            if (data.hasKey("text_term")) {
                search.setSearchTerm(data.getString("text_term"));
            }

            if (data.hasKey("filter_descriptors")) {
                search.setSearchFilters(JSONUtility.parseSearchFilters(data, "filter_descriptors"));
            }
            // search_type is required and compared case-insensitively, so Inspirations and
            // INSPIRATIONS both count.
            boolean isInspiration = data.getString("search_type").equalsIgnoreCase("inspirations");
            // Inspiration searches default to online and others to offline. An online_mode of
            // online or offline overrides this, and any other string keeps the default. Example:
            // search_type inspirations with online_mode offline gives isInspiration true and
            // preferOnline false.
            boolean preferOnline = isInspiration;
            if (data.hasKey("online_mode")) {
                switch (Objects.requireNonNull(data.getString("online_mode"))) {
                    case "online":
                        preferOnline = true;
                        break;
                    case "offline":
                        preferOnline = false;
                        break;
                }
            }
            search.isInspirationSearch(isInspiration);
            search.preferOnline(preferOnline);

            if (data.hasKey("sort_descriptors")) {
                // LinkedHashMap keeps the sort keys in the order given. Keys not in allSortKeys
                // are skipped. A repeated key keeps its first position but takes the
                // sort_ascending of its last occurrence, e.g. name asc, price desc, name desc
                // yields name desc then price desc.
                final LinkedHashMap<String, Boolean> sortOrder = new LinkedHashMap<>();
                final ReadableArray descriptors = data.getArray("sort_descriptors");
                final List<String> validSortKeys = Arrays.asList(ProductSearch.allSortKeys());
                for (int i = 0; i < descriptors.size(); ++i) {
                    final ReadableMap desc = descriptors.getMap(i);
                    if (validSortKeys.contains(desc.getString("sort_key")))
                        sortOrder.put(desc.getString("sort_key"), desc.getBoolean("sort_ascending"));
                }
                search.setSortOrder(sortOrder);
            }

            return search;
        });
    }

    public static WritableMap convert(final SpectralProductColor color) {
        final WritableMap data = Arguments.createMap();
        final SpectralCurve curve = color.getSpectralCurve();
        // Assumes evenly spaced wavelengths and at least two points: start is the first point's
        // wavelength and step is the gap to the second, e.g. points at 400 and 410 give start 400
        // and step 10. The curve array holds only intensities, in curve order.
        data.putInt("start", curve.get(0).getWavelength());
        data.putInt("step", curve.get(1).getWavelength() - curve.get(0).getWavelength());
        final WritableArray curveData = Arguments.createArray();
        for (SpectralPoint p : curve) {
            curveData.pushDouble(p.getIntensity());
        }
        data.putArray("curve", curveData);
        return data;
    }

    /**
     * Goes through the scan's toMap and the Map overload, so every numeric value arrives as a
     * double.
     */
    public static Object convertSpectralScan(final ColorScan lastScan) {
        return JSONUtility.convert(lastScan.toMap());
    }

    /**
     * The code is sent as a string, and a null or empty message is replaced, so message is always
     * a non-empty string. The data key is set only for the two subclasses checked below, each
     * adding its own single field.
     */
    public static WritableMap convert(final VariableException e) {
        final WritableMap data = Arguments.createMap();
        data.putString("code", String.valueOf(e.getCode()));
        String msg = e.getMessage();
        data.putString("message", TextUtils.isEmpty(msg) ? "no-message-present" : msg);

        // Add error data
        if (e instanceof BluetoothDiscoveryException) {
            final BluetoothDiscoveryException bde = (BluetoothDiscoveryException) e;
            final WritableMap evtData = Arguments.createMap();
            evtData.putInt("android_error_code", bde.getScanError());
            data.putMap("data", evtData);
        }

        // Add error data
        if (e instanceof ZeroColorimetersDiscoveredException) {
            final ZeroColorimetersDiscoveredException zde = (ZeroColorimetersDiscoveredException) e;
            final WritableMap evtData = Arguments.createMap();
            evtData.putBoolean("did_user_cancel", zde.didUserCancelCompanionDevice());
            data.putMap("data", evtData);
        }

        return data;
    }
}
