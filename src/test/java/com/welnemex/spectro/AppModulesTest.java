/*
 * Drives the AppInfo, IntentLauncher and RNPixelColor modules the way the bridge would. call finds
 * the module's public @ReactMethod by reflection and passes an Answer as the trailing argument, so
 * each test reads what the method resolved or rejected. Activity results are fed in through
 * context.onActivityResult. Robolectric shadows of the Activity built in host() show which
 * permissions were requested and which intents were started. Preference values the modules read
 * are written beforehand with store.
 */
package com.welnemex.spectro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.welnemex.SdkTestBase;
import com.welnemex.spectro.info.AppInfoModule;
import com.welnemex.spectro.intent.IntentLauncherModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/** AppInfo, IntentLauncher and RNPixelColor, as the host calls them. */
public class AppModulesTest extends SdkTestBase {
    /**
     * Set by host(); read through shadowOf to see permission requests and activities started for a
     * result.
     */
    private Activity activity;

    /**
     * Supplies a fully set-up Robolectric Activity as the host context, after emptying
     * FileProvider's private static sCache map.
     */
    @Override
    protected Context host() {
        try {
            // FileProvider keeps its roots per authority for the process; each test has a new data dir.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            // sCache is private, so access must be opened before get(null) reads the static map.
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return activity;
    }

    /** Invokes a @ReactMethod as the host does, with a recorder as its last (promise or callback) argument. */
    private Answer call(String module, String method, Object... args) throws Exception {
        Answer answer = new Answer();
        // The answer takes the slot after the given arguments: call("RNPixelColor", "getHex", uri,
        // point) passes [uri, point, answer].
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = answer;
        // Matching is by name and annotation only, so the arguments must fit the method's
        // parameters or Method.invoke throws; when nothing matches, the answer comes back
        // untouched.
        for (Method m : modules.get(module).getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                m.invoke(modules.get(module), all);
            }
        }
        return answer;
    }

    private void store(String key, String value) {
        // commit writes synchronously, so the module sees the value on the very next call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * With no installer recorded, auto update is allowed and the target is not China. The
     * installer com.android.vending turns auto update off and is reported by name, and
     * com.tencent.mtt marks a China target. getConstants is read again after each change, so these
     * values are computed per call.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void constantsFollowResourcesAndInstaller() throws Exception {
        AppInfoModule appInfo = (AppInfoModule) modules.get("AppInfo");
        assertTrue(appInfo.hasConstants());
        Map<String, Object> constants = appInfo.getConstants();
        Map<String, Object> info = (Map<String, Object>) constants.get("info");
        assertEquals("com.welnemex.sportmatch", constants.get("package_name"));
        assertEquals("SportMatch", info.get("appName"));
        assertEquals("sportMatch", info.get("theme"));
        assertEquals("sportmatch-android", info.get("casPlatformID"));
        assertEquals(BuildConfig.VERSION_CODE, info.get("appBuild"));
        assertEquals(false, info.get("isChinaTarget"));
        assertEquals(true, info.get("can_auto_update"));

        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        info = (Map<String, Object>) appInfo.getConstants().get("info");
        assertEquals(false, info.get("can_auto_update"));
        assertEquals("com.android.vending", info.get("installer_package_name"));

        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.tencent.mtt");
        info = (Map<String, Object>) appInfo.getConstants().get("info");
        assertEquals(true, info.get("isChinaTarget"));
    }

    @Test
    public void legacyToken() throws Exception {
        // With nothing stored, the answer is a map with no keys.
        Answer none = call("AppInfo", "fetchLegacyToken");
        assertFalse(((ReadableMap) none.value).keySetIterator().hasNextKey());

        store("com.welnemex.accounts.prefs.current_user", "{\"u\":\"Anonymous\"}");
        Answer anonymous = call("AppInfo", "fetchLegacyToken");
        assertFalse(((ReadableMap) anonymous.value).hasKey("email"));

        // A real user without a stored session key gives the email but no cctoken.
        store("com.welnemex.accounts.prefs.current_user", "{\"u\":\"ann@example.com\"}");
        ReadableMap noToken = (ReadableMap) call("AppInfo", "fetchLegacyToken").value;
        assertEquals("ann@example.com", noToken.getString("email"));
        assertFalse(noToken.hasKey("cctoken"));

        store("com.welnemex.accounts.prefs.web_service_session_key", "tok-1");
        ReadableMap user = (ReadableMap) call("AppInfo", "fetchLegacyToken").value;
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("tok-1", user.getString("cctoken"));

        // With no current activity the email still comes back, so the lookup rests on preferences
        // alone.
        context.setCurrentActivity(null);
        assertEquals("ann@example.com", ((ReadableMap) call("AppInfo", "fetchLegacyToken").value).getString("email"));
    }

    @Test
    public void inspectionHistory() throws Exception {
        // Stored under inspections_ plus the email; the null element is dropped, so two stored
        // entries yield one.
        store("inspections_ann@example.com", "[{\"name\":\"wall\",\"lab\":[50.5,1,2]},null]");
        ReadableArray stored = (ReadableArray) call("AppInfo", "fetchInspectionHistory",
                map("{\"email\":\"ann@example.com\"}")).value;
        assertEquals(1, stored.size());
        assertEquals("wall", stored.getMap(0).getString("name"));
        // Lab values come back as doubles, and 50.5 is exact, hence the zero delta.
        assertEquals(50.5, stored.getMap(0).getArray("lab").getDouble(0), 0);

        // An email with nothing stored gives an empty array.
        ReadableArray unknown = (ReadableArray) call("AppInfo", "fetchInspectionHistory",
                map("{\"email\":\"bob@example.com\"}")).value;
        assertEquals(0, unknown.size());
    }

    @Test
    public void cameraFlow() throws Exception {
        // Without CAMERA granted, the call requests the permission and the answer carries an
        // error.
        Answer denied = call("IntentLauncher", "askUserForPhotoSource", map("{}"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(denied.error != null);
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);

        // Once granted, an image capture intent starts with request code 111 and an output URI
        // under the FileProvider authority; the file behind it already exists in cache/images.
        Answer ok = call("IntentLauncher", "askUserForPhotoSource", map("{}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(111, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.welnemex.sportmatch.files", output.getAuthority());
        File photo = new File(new File(context.getCacheDir(), "images"), output.getLastPathSegment());
        assertTrue(photo.exists());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Nothing is settled until the activity result arrives.
        assertFalse(ok.done);
        // RESULT_OK with no intent settles the answer with the file URI of the output photo.
        context.onActivityResult(activity, IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo).toString(), ((ReadableMap) ok.value).getString("uri"));

        // the camera wrote nothing and sent no intent: the output file is the result
        Answer empty = call("IntentLauncher", "askUserForPhotoSource", map("{}"));
        Uri emptyOutput = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        context.onActivityResult(activity, IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
        // Only the last path segment is compared, since the answer's file URI and the FileProvider
        // URI share just the file name.
        assertEquals(emptyOutput.getLastPathSegment(), Uri.parse(((ReadableMap) empty.value).getString("uri")).getLastPathSegment());

        // the camera wrote nothing but answered with a picked file: that file is the result
        Answer picked = call("IntentLauncher", "askUserForPhotoSource", map("{}"));
        File other = new File(context.getFilesDir(), "picked.jpg");
        assertTrue(other.createNewFile());
        // A returned intent's data URI takes the place of the empty output file.
        context.onActivityResult(activity, IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        assertEquals(Uri.fromFile(other).toString(), ((ReadableMap) picked.value).getString("uri"));

        Answer cancelled = call("IntentLauncher", "askUserForPhotoSource", map("{}"));
        // A cancel resolves with an empty uri rather than an error.
        context.onActivityResult(activity, IntentLauncherModule.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("", ((ReadableMap) cancelled.value).getString("uri"));
    }

    @Test
    public void shareOfCacheFile() throws Exception {
        // a copy that fails rejects and shares nothing
        Answer missing = call("IntentLauncher", "share", map("{\"file_path\":\"" + new File(context.getCacheDir(), "gone.pdf")
                + "\",\"share_type\":\"inspections\",\"dialog_text\":\"Send\"}"));
        // The source does not exist, so copying fails with an IOException and no chooser starts.
        assertTrue(missing.error instanceof IOException);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        File source = new File(context.getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("pdf".getBytes());
        }
        Answer outside = call("IntentLauncher", "share", map("{\"file_path\":\"" + source
                + "\",\"share_type\":\"../shared_prefs\",\"dialog_text\":\"Send\"}"));
        // A share_type that climbs out of the cache folder with ../ is refused before any chooser
        // opens.
        assertTrue(outside.error instanceof IllegalArgumentException);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Answer shared = call("IntentLauncher", "share", map("{\"file_path\":\"" + source
                + "\",\"share_type\":\"inspections\",\"dialog_text\":\"Send\",\"mime_type\":\"application/pdf\"}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.welnemex.sportmatch.files", stream.getAuthority());
        // The shared file keeps the source name after a dash-ended prefix and sits in
        // cache/<share_type>, here cache/inspections.
        assertTrue(stream.getPath().endsWith("-report.pdf"));
        File copy = new File(new File(context.getCacheDir(), "inspections"), stream.getLastPathSegment());
        // It holds the 3 bytes of "pdf", and the source no longer exists afterwards.
        assertEquals(3, copy.length());
        assertFalse(source.exists());

        // After a result with request code 12 is dispatched, the answer holds a map.
        context.onActivityResult(activity, 12, Activity.RESULT_OK, null);
        assertTrue(shared.value instanceof ReadableMap);
    }

    @Test
    public void startActivityWithExtras() throws Exception {
        // 268435456 is 0x10000000, checked against Intent.FLAG_ACTIVITY_NEW_TASK below. The count
        // 3 arrives as the double 3.0, and the string under android.intent.extra.STREAM becomes a
        // parsed Uri extra.
        Answer answer = call("IntentLauncher", "startActivity", map("{\"action\":\"android.intent.action.VIEW\","
                + "\"packageName\":\"org.viewer\",\"className\":\"org.viewer.Main\",\"flags\":268435456,"
                + "\"extra\":{\"title\":\"Wall\",\"count\":3,\"android.intent.extra.STREAM\":\"content://org.x/1\"}}"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.viewer.Main", intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("Wall", intent.getStringExtra("title"));
        assertEquals(3.0, intent.getDoubleExtra("count", 0), 0);
        assertEquals(Uri.parse("content://org.x/1"), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        // The result's data URI comes back as the data string, and its extras come back as the
        // extra map.
        context.onActivityResult(activity, 12, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://org.x/2")).putExtra("saved", 2));
        ReadableMap result = (ReadableMap) answer.value;
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals("content://org.x/2", result.getString("data"));
        assertEquals(2, result.getMap("extra").getInt("saved"));
    }

    /**
     * Native graphics mode gives real pixel storage and PNG encoding, so the module decodes actual
     * pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hexOfPixel() throws Exception {
        // A 3x2 bitmap, all 0xFF0000FF except (2,1) red and (0,0) 0xFF3366CC. Each answer is the
        // RGB part as an upper-case #RRGGBB string, with alpha dropped.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF0000FF);
        bitmap.setPixel(2, 1, 0xFFFF0000);
        bitmap.setPixel(0, 0, 0xFF3366CC);
        File png = new File(context.getCacheDir(), "pixels.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Answer answer = call("RNPixelColor", "getHex", Uri.fromFile(png).toString(), map("{\"x\":2,\"y\":1}"));
        assertNull(answer.code);
        assertEquals("#FF0000", answer.value);
        assertEquals("#3366CC", call("RNPixelColor", "getHex", Uri.fromFile(png).toString(), map("{\"x\":0,\"y\":0}")).value);

        // x = 3 is one past the last column (0 to 2); the answer completes with an empty string
        // instead of an error.
        Answer outside = call("RNPixelColor", "getHex", Uri.fromFile(png).toString(), map("{\"x\":3,\"y\":0}"));
        assertTrue(outside.done);
        assertEquals("", outside.value);
    }
}
