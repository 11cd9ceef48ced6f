/*
 * Helpers for a React Native bridge: one emits events to JavaScript through the device event
 * emitter, and two translate a JavaScript array of device-type strings into either a set of
 * numeric type codes or Bluetooth LE scan filters keyed by GATT service UUID. Both translators
 * accept several spellings per device type and ignore strings they do not recognize.
 */
package com.welnemex;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Utility {

    /**
     * Emits through RCTDeviceEventEmitter, so any JavaScript listener subscribed to this event
     * name receives the data map.
     */
    public static void sendEvent(ReactContext reactContext, String event, WritableMap data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
    }

    /**
     * Every error is emitted under the single name "didError", with the payload built by
     * JSONUtility.convert.
     */
    public static void sendErrorEvent(ReactContext reactContext, VariableException ex) {
        sendEvent(reactContext, "didError", JSONUtility.convert(ex));
    }

    /**
     * These strings must match the names the JavaScript side subscribes to.
     */
    public abstract static class EventNames {

        public static final String CONNECTION_COMPLETE = "didPeripheralConnect";
        public static final String REMOTE_DISCONNECTION = "didPeripheralDisconnect";
        public static final String CONNECTION_STATE_CHANGE = "connectionDidChangeState";
        public static final String BUTTON_PRESS = "didPressButton";
        public static final String PRODUCT_DOWNLOAD_PROGRESS = "productDownloadDidUpdate";

    }

    /**
     * Duplicates collapse in the set: ["muse", "color_muse", "spectro"] yields {0, 2}. Entries
     * must be non-null strings, since a switch on a null String throws NullPointerException.
     */
    public static Set<Integer> getDeviceTypes(ReadableArray requested) {
        final Set<Integer> typesRequired = new HashSet<>();
        for (int i = 0; i < requested.size(); i++) {
            String type = requested.getString(i);
            switch (type) {
                case "muse":
                case "color muse":
                case "color_muse":
                    typesRequired.add(0);
                    break;
                case "spectro":
                    typesRequired.add(2);
                    break;
                case "color muse pro":
                case "color_muse_pro":
                case "color-muse-pro":
                    typesRequired.add(3);
                    break;
                case "spectro_print":
                case "spectro-print":
                case "spectro print":
                    typesRequired.add(4);
                    break;
                case "color_muse_2":
                    typesRequired.add(7);
            }
        }

        return typesRequired;
    }

    /**
     * Accepts the same spellings as getDeviceTypes except "color_muse_2", which adds no filter
     * here. Duplicates are not collapsed, so ["muse", "color_muse"] yields two identical filters,
     * and unrecognized input yields an empty list.
     */
    public static List<ScanFilter> buildScanFilters(ReadableArray requested, boolean support610C) {
        final List<ScanFilter> filters = new ArrayList<>();
        for (int i = 0; i < requested.size(); i++) {
            String type = requested.getString(i);
            switch (type) {
                case "muse":
                case "color muse":
                case "color_muse":
                    filters.add(serviceFilterBuilder(BluetoothLeService.GattServices.COLOR_MUSE).build());
                    break;
                case "spectro":
                    filters.add(serviceFilterBuilder(BluetoothLeService.GattServices.SPECTRO).build());
                    break;

                case "color muse pro":
                case "color_muse_pro":
                case "color-muse-pro":
                    filters.add(serviceFilterBuilder(BluetoothLeService.GattServices.COLOR_MUSE_PRO).build());
                    break;

                case "spectro_print":
                case "spectro-print":
                case "spectro print":
                    filters.add(serviceFilterBuilder(BluetoothLeService.GattServices.SPECTRO_2).build());
                    break;
            }
        }

        return filters;
    }

    /**
     * Returns the builder rather than a built filter; ParcelUuid.fromString throws
     * IllegalArgumentException if a UUID string is malformed.
     */
    private static final ScanFilter.Builder serviceFilterBuilder(String uuid) {
        return new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(uuid));
    }
}
