/*
 * Drives the library's React Native modules from a text session inside a Robolectric test. run
 * prepares the simulated host: permissions, an enabled adapter, bound services, a set-up activity
 * and a React context whose event listener prints and records events. It then hands each session
 * line to host, instrument or call. call turns a line into a reflective invocation of a
 * @ReactMethod, converts the JSON arguments to bridge types and appends its own Promise or
 * Callback, then blocks in await until the answer and any requested event arrive. await idles the
 * main looper and completes activities started for a result, so asynchronous module work moves on
 * while the test thread waits. The instruments and saved maps feed the $name substitution in later
 * calls, and all output goes to standard output as JSON lines.
 */
package com.welnemex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.search.ProductZip;
import com.welnemex.spectro.MainPackage;
import com.welnemex.stubs.instrument.Instrument;
import com.welnemex.stubs.instrument.ShadowInstrumentGatt;
import com.welnemex.stubs.server.ServerStandIn;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part, as React Native would play it: creates the application and an activity, binds the
 * services, grants permissions, enables Bluetooth, starts the server and instrument stand-ins, asks
 * MainPackage for the modules and runs a session file, one call a line:
 * {@code Module.method [JSON arguments]} (the host adds the Promise or Callback), optionally followed by
 * {@code => eventName} to wait for that event, or by {@code -> name} to keep the answer for later
 * arguments as {@code $name} ({@code $serial} stands for an installed instrument's address). Lines {@code instrument.<action> ...} act on the instrument
 * stand-in; {@code host.wait <ms>} runs the main looper for a while. Every promise result, callback and
 * event is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstrumentGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * Upper bound for each await. When it expires await prints {"timeout":true} and returns rather
     * than failing, so the session goes on with the next line.
     */
    private static final long TIMEOUT_MS = 30000;
    /**
     * Filled on the first module call, keyed by each module's getName(), which is the part before
     * the dot in a session line.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Keyed by the name given in instrument.install; that name doubles as a $name placeholder that
     * call replaces with the instrument's address.
     */
    private final Map<String, Instrument> instruments = new HashMap<>();
    /**
     * Event names in arrival order. call notes the size before invoking, so only events fired
     * after that point satisfy a => wait.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Answers kept by "-> name". "cache" is filled in up front so sessions can write $cache for
     * the app's cache directory path.
     */
    private final Map<String, String> saved = new HashMap<>();
    private Activity activity;
    private ReactApplicationContext context;

    @Test
    public void run() throws Exception {
        // The session path comes from the "session" system property; sample data is read from a
        // fixed relative directory.
        File session = new File(System.getProperty("session", "example/session.txt"));
        File data = new File("example/data");
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any module runs so runtime permission checks for scanning, connecting,
        // location and camera pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Bluetooth-off paths are not taken unless a session changes this.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers the binder each service returns from onBind, so a later bindService for that
        // component receives it.
        bind(app, BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
        bind(app, ConnectionManager.class, Robolectric.setupService(ConnectionManager.class).onBind(null));
        // setup() takes the activity through create, start and resume before modules are given it
        // as the current activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(app);
        saved.put("cache", app.getCacheDir().getAbsolutePath());
        context.setCurrentActivity(activity);
        // Every device event emitted through the context is printed and its name recorded for =>
        // waits.
        context.addDeviceEventListener((name, payload) -> {
            events.add(name);
            print("event", name, payload);
        });
        // Lines run strictly in file order. Blank lines and lines starting with # are skipped
        // after trimming.
        for (String line : Files.readAllLines(session.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("host.")) {
                host(line, app, data);
            } else if (line.startsWith("instrument.")) {
                instrument(line);
            } else {
                // Modules are built lazily, so host and instrument lines placed before the first
                // module call run before any module is constructed.
                if (modules.isEmpty()) {
                    for (NativeModule module : new MainPackage().createNativeModules(context)) {
                        modules.put(module.getName(), module);
                    }
                }
                call(line);
            }
        }
    }

    /**
     * Maps the service's component name to the given binder in the shadow application.
     */
    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), binder);
    }

    /**
     * Words are split on whitespace, so no argument may contain spaces. After a successful action
     * the line is echoed as {"host": line}; an unknown action throws and ends the test.
     */
    private void host(String line, Application app, File data) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "host.products":
                // Expects two numeric words after the action, parsed as longs and passed on.
                ProductZip.write(app, data, Long.parseLong(words[1]), Long.parseLong(words[2]));
                break;
            case "host.server":
                ServerStandIn.start(data);
                break;
            case "host.wait":
                // The wait is counted in wall-clock time while await runs the looper. Waits longer
                // than TIMEOUT_MS end early with a timeout line.
                long until = System.currentTimeMillis() + Long.parseLong(words[1]);
                await(() -> System.currentTimeMillis() >= until);
                break;
            case "host.file": {
                // The path is relative to the cache directory. The content is only the third word,
                // so "host.file a/b.txt hello" writes "hello" to cache/a/b.txt after creating
                // cache/a.
                File file = new File(app.getCacheDir(), words[1]);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), words[2].getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "host.image": {
                // Writes a 4x4 PNG of one colour to the cache directory. The third word goes to
                // Color.parseColor, for example "#808080".
                File file = new File(app.getCacheDir(), words[1]);
                try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                    image(words[2]).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown host action: " + line);
        }
        System.out.println(new Gson().toJson(Map.of("host", line)));
    }

    /**
     * Splitting into at most three parts keeps everything after the instrument name in words[2],
     * so a Lab triple or tile value arrives intact.
     */
    private void instrument(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "instrument.install": {
                // Example: "instrument.install 1 serial 50,0,0" gives words[1] = "1" and words[2]
                // = "serial 50,0,0". That splits into name "serial" and Lab "50,0,0", and the
                // installed instrument is stored under "serial".
                String[] args = words[2].split("\\s+", 3);
                instruments.put(args[0], Instrument.install(Integer.parseInt(words[1]), args[0], lab(args[1])));
                break;
            }
            case "instrument.color":
                instruments.get(words[1]).setColor(lab(words[2]));
                break;
            case "instrument.gloss":
                instruments.get(words[1]).setGloss(Double.parseDouble(words[2]));
                break;
            case "instrument.cap":
                // Only the exact word "closed" gives true; any other word gives false.
                instruments.get(words[1]).setCap("closed".equals(words[2]));
                break;
            case "instrument.tile":
                instruments.get(words[1]).setTile(words[2]);
                break;
            case "instrument.press":
                instruments.get(words[1]).pressButton();
                break;
            case "instrument.drop":
                instruments.get(words[1]).dropConnection();
                break;
            default:
                throw new IllegalArgumentException("Unknown instrument action: " + line);
        }
        // Echoed only after the action succeeded.
        System.out.println(new Gson().toJson(Map.of("instrument", line)));
    }

    /**
     * A 4x4 bitmap filled with one parsed colour; used for host.image and for photos returned to
     * camera intents.
     */
    private static Bitmap image(String color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor(color));
        return bitmap;
    }

    /**
     * Three comma-separated numbers, with no spaces, read as L, a, b under D50 and the 2-degree
     * observer. For example "50,0,0" gives L=50, a=0, b=0.
     */
    private static Lab lab(String csv) {
        String[] v = csv.split(",");
        return new Lab(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
                Illuminants.D50, Observer.TWO_DEGREE);
    }

    private void call(String line) throws Exception {
        String waitFor = null;
        String keep = null;
        // "->" is cut off first, from its last occurrence, and "=>" is searched for only in what
        // remains. So "M.f [1] => ev -> x" keeps the answer as x and waits for ev, and the keep
        // clause has to come last.
        int keepArrow = line.lastIndexOf("->");
        if (keepArrow >= 0) {
            keep = line.substring(keepArrow + 2).trim();
            line = line.substring(0, keepArrow).trim();
        }
        int arrow = line.indexOf("=>");
        if (arrow >= 0) {
            waitFor = line.substring(arrow + 2).trim();
            line = line.substring(0, arrow).trim();
        }
        // Everything before the first space is Module.method; with no space the call takes an
        // empty argument list.
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String argsText = space < 0 ? "[]" : line.substring(space + 1);
        // Plain text substitution: instrument names become addresses, then saved names become
        // their JSON text. For example, with installed "serial", [$serial] becomes ["<address>"]
        // only if the session writes the quotes itself.
        for (Map.Entry<String, Instrument> entry : instruments.entrySet()) {
            argsText = argsText.replace("$" + entry.getKey(), entry.getValue().getAddress());
        }
        for (Map.Entry<String, String> entry : saved.entrySet()) {
            argsText = argsText.replace("$" + entry.getKey(), entry.getValue());
        }
        // The arguments text must parse as a JSON array, or parsing throws.
        JsonArray args = JsonParser.parseString(argsText).getAsJsonArray();
        String[] parts = target.split("\\.");
        NativeModule module = modules.get(parts[0]);
        // getConstants is read directly rather than found as a @ReactMethod; the module must be a
        // ReactContextBaseJavaModule for the cast.
        if (parts[1].equals("getConstants")) {
            System.out.println(new Gson().toJson(Map.of("call", line)));
            print("constants", target, ((com.facebook.react.bridge.ReactContextBaseJavaModule) module).getConstants());
            return;
        }
        Method method = find(module, parts[1]);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // One-element arrays let the Promise and Callback written below record the answer for the
        // await and keep steps.
        final boolean[] answered = {false};
        final Object[] answer = {null};
        // Counts only plain parameters, so the JSON array lists them alone and in order.
        // addFilter(String, String, Promise) takes ["Color","Red"], and the Promise is supplied
        // here.
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                // resolve also stores the value for "-> name". Both reject forms print a rejection
                // and mark the call as answered.
                values[i] = new Promise() {
                    @Override public void resolve(Object value) {
                        answer[0] = value;
                        answer(target, "resolve", value, answered);
                    }
                    @Override public void reject(String code, String message) {
                        answer(target, "reject", Map.of("code", String.valueOf(code), "message", String.valueOf(message)), answered);
                    }
                    @Override public void reject(Throwable throwable) { answer(target, "reject", String.valueOf(throwable), answered); }
                };
            } else if (types[i] == Callback.class) {
                // Callback arguments are printed as an array and mark the call as answered.
                values[i] = (Callback) results -> answer(target, "callback", results, answered);
            } else {
                values[i] = argument(types[i], args.get(next++));
            }
        }
        // Captured before invoke, so an event emitted synchronously inside the method still counts
        // for the wait.
        int before = events.size();
        System.out.println(new Gson().toJson(Map.of("call", line)));
        method.invoke(module, values);
        // An answer is awaited only when the last parameter is a Promise or Callback; otherwise
        // only the optional event is awaited.
        boolean needsAnswer = types.length > 0 && (types[types.length - 1] == Promise.class || types[types.length - 1] == Callback.class);
        String event = waitFor;
        await(() -> (!needsAnswer || answered[0])
                && (event == null || events.subList(before, events.size()).contains(event)));
        // Saves the JSON text of the resolved value. resolve("abc") is stored as "abc" with its
        // quotes, so a later [$name] becomes ["abc"].
        if (keep != null) saved.put(keep, toJson(answer[0]).toString());
    }

    private static Method find(NativeModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) return method;
        }
        throw new IllegalArgumentException("No @ReactMethod " + module.getName() + "." + name);
    }

    /**
     * Only these parameter types are supported. A JSON null becomes null for ReadableMap and
     * String parameters only.
     */
    private static Object argument(Class<?> type, JsonElement json) {
        if (type == ReadableMap.class) return json.isJsonNull() ? null : toMap(json.getAsJsonObject());
        if (type == ReadableArray.class) return toArray(json.getAsJsonArray());
        if (type == String.class) return json.isJsonNull() ? null : json.getAsString();
        if (type == boolean.class) return json.getAsBoolean();
        if (type == int.class) return json.getAsInt();
        if (type == double.class) return json.getAsDouble();
        throw new IllegalArgumentException("Unsupported parameter type " + type);
    }

    /**
     * Nested objects and arrays are converted recursively. Null members are left out, so the key
     * is absent, and every number is stored as a double.
     */
    private static WritableMap toMap(JsonObject json) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement v = entry.getValue();
            String key = entry.getKey();
            if (v.isJsonObject()) map.putMap(key, toMap(v.getAsJsonObject()));
            else if (v.isJsonArray()) map.putArray(key, toArray(v.getAsJsonArray()));
            else if (v.isJsonNull()) continue;
            else if (v.getAsJsonPrimitive().isBoolean()) map.putBoolean(key, v.getAsBoolean());
            else if (v.getAsJsonPrimitive().isNumber()) map.putDouble(key, v.getAsDouble());
            else map.putString(key, v.getAsString());
        }
        return map;
    }

    /**
     * Numbers are pushed as doubles, as in toMap.
     */
    private static WritableArray toArray(JsonArray json) {
        WritableArray array = Arguments.createArray();
        for (JsonElement v : json) {
            if (v.isJsonObject()) array.pushMap(toMap(v.getAsJsonObject()));
            else if (v.isJsonArray()) array.pushArray(toArray(v.getAsJsonArray()));
            else if (v.getAsJsonPrimitive().isBoolean()) array.pushBoolean(v.getAsBoolean());
            else if (v.getAsJsonPrimitive().isNumber()) array.pushDouble(v.getAsDouble());
            else array.pushString(v.getAsString());
        }
        return array;
    }

    /**
     * Bridge maps and arrays are read through element, Object[] (callback results) and Maps become
     * JSON containers, booleans and numbers stay primitive, null becomes JSON null, and any other
     * object becomes its string form.
     */
    private static JsonElement toJson(Object value) {
        if (value instanceof ReadableMap) {
            JsonObject json = new JsonObject();
            ReadableMap map = (ReadableMap) value;
            ReadableMapKeySetIterator keys = map.keySetIterator();
            while (keys.hasNextKey()) {
                String key = keys.nextKey();
                json.add(key, toJson(element(map, key)));
            }
            return json;
        }
        if (value instanceof ReadableArray) {
            JsonArray json = new JsonArray();
            ReadableArray array = (ReadableArray) value;
            for (int i = 0; i < array.size(); i++) json.add(toJson(element(array, i)));
            return json;
        }
        if (value instanceof Object[]) {
            JsonArray json = new JsonArray();
            for (Object item : (Object[]) value) json.add(toJson(item));
            return json;
        }
        if (value instanceof Map) {
            JsonObject json = new JsonObject();
            ((Map<?, ?>) value).forEach((k, v) -> json.add(String.valueOf(k), toJson(v)));
            return json;
        }
        if (value == null) return com.google.gson.JsonNull.INSTANCE;
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    /**
     * Numbers are read as doubles, so an int 3 prints as 3.0; null and any other type give null.
     */
    private static Object element(ReadableMap map, String key) {
        switch (map.getType(key)) {
            case Boolean: return map.getBoolean(key);
            case Number: return map.getDouble(key);
            case String: return map.getString(key);
            case Map: return map.getMap(key);
            case Array: return map.getArray(key);
            default: return null;
        }
    }

    /**
     * Same mapping as for maps, by index.
     */
    private static Object element(ReadableArray array, int i) {
        switch (array.getType(i)) {
            case Boolean: return array.getBoolean(i);
            case Number: return array.getDouble(i);
            case String: return array.getString(i);
            case Map: return array.getMap(i);
            case Array: return array.getArray(i);
            default: return null;
        }
    }

    /**
     * Prints first and then raises the flag that await polls, so the answer line always comes
     * before the next session line runs.
     */
    private void answer(String target, String kind, Object value, boolean[] answered) {
        print(kind, target, value);
        answered[0] = true;
    }

    /**
     * Synchronized so event lines and answer lines from different threads never interleave. Output
     * looks like {"resolve":"VariableColor.initialize","data":true}.
     */
    private static synchronized void print(String kind, String name, Object value) {
        JsonObject line = new JsonObject();
        line.addProperty(kind, name);
        line.add("data", toJson(value));
        System.out.println(line);
    }

    /** The user comes back from an activity started for a result: the host hands the result on. */
    private void finishStartedActivity() {
        // Called from every await poll; without an activity or a pending start it does nothing.
        if (activity == null) return;
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return;
        // The pending request is printed as its code and intent URI before the result is
        // delivered.
        print("activity", String.valueOf(started.requestCode), started.intent.toUri(0));
        // Focus is dropped before the result and regained after it, as it would be when the user
        // comes back from another app.
        context.onWindowFocusChange(false);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            // the camera app stores its photo where the intent asks
            try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(
                    started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                // A grey 4x4 PNG is written to the URI in EXTRA_OUTPUT before the result is
                // delivered, so the module finds a photo there.
                image("#808080").compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // The result is always RESULT_OK with an empty Intent.
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent());
        context.onWindowFocusChange(true);
    }

    /**
     * Polls the condition about every 10 ms, idling the main looper and finishing started
     * activities between checks. The final idle after success runs tasks the answer posted before
     * the next line starts.
     */
    private void await(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("{\"timeout\":true}");
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            finishStartedActivity();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
