package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

public final class VariableUtil {
    /**
     * The key lives under this preferences file and entry name. Renaming either makes the next
     * setupKeys create a new key.
     */
    private static final String PREFS = "com.welnemex.sdk.keys";
    private static final String REALM_KEY = "realm_key";
    private static volatile byte[] realmKey;

    private VariableUtil() {
    }

    /**
     * Loads the install's 64-byte database key, creating and storing it on first launch, so
     * encrypted files stay readable across launches.
     */
    public static synchronized void setupKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(REALM_KEY, null);
        byte[] key = stored == null ? null : Base64.decode(stored, Base64.NO_WRAP);
        // A missing value, or one that does not decode to 64 bytes, is replaced with a fresh
        // random key.
        if (key == null || key.length != 64) {
            key = new byte[64];
            new SecureRandom().nextBytes(key);
            // commit() writes synchronously, so the key is stored before realmKey is set and
            // anything is encrypted with it.
            prefs.edit().putString(REALM_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            Log.d("Variable-SDK", "created database key");
        }
        realmKey = key;
    }

    /** The 64-byte Realm encryption key; setupKeys must have run. */
    public static byte[] getRealmKey() {
        byte[] key = realmKey;
        if (key == null) {
            throw new IllegalStateException("VariableUtil.setupKeys has not been called");
        }
        // Returns a copy, so callers cannot change the cached key.
        return key.clone();
    }

    /**
     * The instrument serial from its advertised name "<model> <serial>": the last token after a
     * space, '-' or '_'. Without a name, the address without colons.
     */
    public static String parseSerial(BluetoothDevice device) {
        String name = device.getName();
        // A whitespace-only name falls back to the address too, e.g. "AA:BB:CC:DD:EE:FF" gives
        // "AABBCCDDEEFF".
        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
            return device.getAddress().replace(":", "");
        }
        // Runs of spaces, '_' or '-' split the name, e.g. "Spectro 1101" gives "1101" and
        // "Muse_4-012" gives "012".
        String[] parts = name.trim().split("[\\s_-]+");
        return parts[parts.length - 1];
    }
}
