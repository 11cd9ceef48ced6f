/*
 * Exposes app data to JavaScript as a React Native module registered as "AppInfo". Two promise
 * methods read values from the default SharedPreferences. fetchLegacyToken returns the stored
 * user's email and session key, and fetchInspectionHistory returns the JSON inspection list saved
 * under an email. getConstants supplies build, resource and installer details when the module's
 * constants are requested.
 */
package com.welnemex.spectro.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.JSONUtility;
import com.welnemex.spectro.BuildConfig;
import com.welnemex.spectro.R;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AppInfoModule extends ReactContextBaseJavaModule {

    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "AppInfo";
    }

    @Nullable
    private static JsonObject getLegacyUser(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String userJson = preferences.getString("com.welnemex.accounts.prefs.current_user", null);

        if (userJson == null) return null;

        return new Gson().fromJson(userJson, JsonObject.class);
    }

    @ReactMethod
    public void fetchLegacyToken(Promise promise) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        WritableMap result = Arguments.createMap();

        JsonObject userJson = getLegacyUser(this.getReactApplicationContext());

        if (userJson == null) {
            promise.resolve(result);
            return;
        }

        if (!userJson.has("u")) {
            promise.resolve(result);
            return;
        }

        String email = userJson.get("u").getAsString();

        if (email.equals("Anonymous")) {
            promise.resolve(result);
            return;
        }

        String token = preferences.getString("com.welnemex.accounts.prefs.web_service_session_key", null);

        if (token != null) result.putString("cctoken", token);

        result.putString("email", email);

        promise.resolve(result);
    }

    @ReactMethod
    public void fetchInspectionHistory(ReadableMap config, Promise promise) {
        if (this.getReactApplicationContext() == null) {
            promise.resolve(Arguments.createArray());
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getReactApplicationContext());

        String email = config.getString("email");
        // History is stored per email under "inspections_" plus the email. A missing entry
        // defaults to "[]", so an unknown email resolves an empty array; the stored text must
        // parse as a JSON array before JSONUtility converts it for the bridge.
        String inspections = preferences.getString("inspections_" + email, "[]");

        JsonArray historyJson = new Gson().fromJson(inspections, JsonArray.class);

        WritableArray response = JSONUtility.convertJsonToArray(historyJson);

        promise.resolve(response);
    }

    @Override
    public boolean hasConstants() { return true; }
    @Nullable @Override
    public Map<String, Object> getConstants() {
        final ReactApplicationContext context = this.getReactApplicationContext();
        final Map<String, Object> info = new HashMap<>();

        boolean isChina = context.getResources().getBoolean(R.bool.is_china_target);
        // The flag is true either from the is_china_target boolean resource or when the installer
        // package is "com.tencent.mtt".
        boolean isChinaTarget = isChina || "com.tencent.mtt".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));

        info.put("isChinaTarget", isChinaTarget);
        info.put("appName", this.getReactApplicationContext().getString(R.string.app_name));
        info.put("theme", this.getReactApplicationContext().getString(R.string.THEME));
        info.put("casPlatformID", this.getReactApplicationContext().getString(R.string.CAS_PLATFORM_ID));
        info.put("appVersion", BuildConfig.VERSION_NAME);
        info.put("appBuild", BuildConfig.VERSION_CODE);
        info.put("prefer_companion_device_api", BuildConfig.PREFER_COMPANION_DEVICE_API);
        String installer = null;

        // If the installer lookup throws, installer stays null and is reported as null. The
        // finally block then sets can_auto_update, which is false only when the installer is
        // "com.android.vending".
        try{
            installer = this.getReactApplicationContext().getPackageManager().getInstallerPackageName(this.getReactApplicationContext().getPackageName());
            info.put("installer_package_name", installer);
        }catch(Throwable e){
            e.printStackTrace();
            info.put("installer_package_name", null);
        }finally{
            info.put("can_auto_update", !"com.android.vending".equals(installer));
        }

        // The info map is nested under "info" next to "package_name", so JavaScript reads these
        // values as AppInfo.info and AppInfo.package_name.
        Map<String, Object> data = new HashMap<>();

        data.put("info", info);
        data.put("package_name", BuildConfig.APPLICATION_ID);

        return data;
    }
}
