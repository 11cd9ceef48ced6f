// Part of the io.realm stand-in (see Realm): the store of one Realm file. File layout (UTF-8 JSON;
// with an encryption key: 16-byte IV + AES-256/CTR body (key bytes 0-31) + HMAC-SHA256 of IV+body
// (keyed with all 64 bytes)):
// {"version": <schema version>,
//  "schema": {"<stored class name>": {"<Java field name>": "<type>", ...}, ...},
//  "data": {"<stored class name>": [{"<field>": <value>, ...}, ...], ...}}
// types: string, bool, int (all integral types), float, double, binary (array of byte values),
// object:<class> (value: row index in that class's array), list:<class> (array of row indexes),
// list:<type> (array of values). A null value may be left out. Static, transient and
// @LinkingObjects fields are not stored.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RealmStore {

    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<String, List<Class<?>>> TYPES = Map.of("string", List.of(String.class),
            "bool", List.of(boolean.class, Boolean.class), "float", List.of(float.class, Float.class),
            "double", List.of(double.class, Double.class), "binary", List.of(byte[].class),
            "int", List.of(int.class, long.class, short.class, byte.class, Integer.class, Long.class, Short.class, Byte.class));

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    private final RealmConfiguration config;
    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();
    private JsonObject root;
    private int refs;
    private boolean backlinksDirty;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
        this.file = config.file;
    }

    static RealmStore open(RealmConfiguration config) {
        synchronized (OPEN) {
            RealmStore s = OPEN.get(config.getPath());
            if (s == null) {
                s = new RealmStore(config);
                s.load();
                OPEN.put(config.getPath(), s);
            }
            s.refs++;
            return s;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--refs == 0) {
                OPEN.remove(config.getPath());
            }
        }
    }

    static boolean compact(RealmConfiguration config) {
        synchronized (OPEN) {
            if (OPEN.containsKey(config.getPath()) || !config.file.exists()) {
                return false;
            }
            write(config, read(config));
            return true;
        }
    }

    private static JsonObject read(RealmConfiguration c) {
        try {
            byte[] bytes = Files.readAllBytes(c.file.toPath());
            if (c.key != null) {
                bytes = crypt(c.key, bytes, false);
            }
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("Unable to open a realm at path '" + c.getPath() + "': " + e.getMessage(), e);
        }
    }

    private static void write(RealmConfiguration c, JsonObject root) {
        try {
            byte[] bytes = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
            if (c.key != null) {
                bytes = crypt(c.key, bytes, true);
            }
            File dir = c.file.getAbsoluteFile().getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File tmp = new File(dir, c.file.getName() + ".tmp");
            Files.write(tmp.toPath(), bytes);
            Files.move(tmp.toPath(), c.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to write the realm at path '" + c.getPath() + "'", e);
        }
    }

    private static byte[] crypt(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        SecretKeySpec aes = new SecretKeySpec(key, 0, 32, "AES");
        if (encrypt) {
            byte[] out = new byte[16 + data.length + 32];
            new SecureRandom().nextBytes(out);
            cipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(out, 0, 16));
            cipher.doFinal(data, 0, data.length, out, 16);
            mac.update(out, 0, 16 + data.length);
            mac.doFinal(out, 16 + data.length);
            return out;
        }
        int body = data.length - 48;
        mac.update(data, 0, 16 + body);
        if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(data, 16 + body, data.length))) {
            throw new GeneralSecurityException("Realm file decryption failed: wrong key or damaged file");
        }
        cipher.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, body);
    }

    private void load() {
        boolean exists = file.exists();
        root = exists ? read(config) : new JsonObject();
        long stored = exists && root.has("version") ? root.get("version").getAsLong() : -1;
        if (stored > config.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                    + " is less than last set version " + stored + ".");
        }
        boolean changed = stored < config.schemaVersion;
        if (stored >= 0 && changed) {
            if (config.migration == null) {
                // Realm reports a needed migration with RealmMigrationNeededException; this stub
                // throws IllegalStateException instead, so code that catches Realm's exception
                // type will not catch this one.
                throw new IllegalStateException("Migration is required: schema version " + stored + " < "
                        + config.schemaVersion + " and no migration is set for " + file);
            }
            config.migration.migrate(new DynamicRealm(root), stored, config.schemaVersion);
        }
        root.addProperty("version", config.schemaVersion);
        decode();
        // Unlike Realm, which passes the file's total and used bytes to a compact-on-launch
        // callback, this stub rewrites the file when it is more than twice the length of its JSON
        // text. For example, a 3000-byte file holding 1000 characters of JSON is saved again,
        // because 3000 > 2000.
        if (changed || config.compactOnLaunch && file.length() > 2L * GSON.toJson(root).length()) {
            save();
        }
    }

    synchronized void reload() {
        tables.clear();
        load();
    }

    private static JsonObject child(JsonObject o, String name) {
        if (!o.has(name)) {
            o.add(name, new JsonObject());
        }
        return o.getAsJsonObject(name);
    }

    private void decode() {
        JsonObject schema = child(root, "schema");
        JsonObject data = child(root, "data");
        for (Class<?> c : config.classes) {
            Meta m = Meta.of(c);
            JsonObject want = m.schema();
            JsonElement have = schema.get(m.name);
            if (have != null && !have.equals(want)) {
                // When a stored class's field types differ from the model, Realm throws
                // RealmMigrationNeededException; this stub throws IllegalStateException instead.
                throw new IllegalStateException("Migration is required due to the following errors: class '" + m.name
                        + "' is stored as " + have + " but the model has " + want + " (" + file + ")");
            }
            schema.add(m.name, want);
            Table t = new Table(m);
            tables.put(c, t);
            JsonArray rows = data.has(m.name) ? data.getAsJsonArray(m.name) : new JsonArray();
            for (int i = 0; i < rows.size(); i++) {
                t.add(m.create());
            }
        }
        for (Table t : tables.values()) {
            JsonArray rows = data.has(t.meta.name) ? data.getAsJsonArray(t.meta.name) : new JsonArray();
            for (int i = 0; i < rows.size(); i++) {
                Object obj = t.rows.get(i);
                JsonObject row = rows.get(i).getAsJsonObject();
                for (Prop p : t.meta.props) {
                    JsonElement e = row.get(p.name);
                    if (p.kind == Prop.LIST) {
                        RealmList<Object> list = new RealmList<>();
                        if (e != null && e.isJsonArray()) {
                            for (JsonElement x : e.getAsJsonArray()) {
                                list.add(fromJson(p, x));
                            }
                        }
                        p.set(obj, list);
                    } else if (p.kind != Prop.BACKLINK) {
                        p.set(obj, fromJson(p, e));
                    }
                }
                if (t.meta.pk != null) {
                    t.pks.put(key(t.meta.pk.get(obj)), obj);
                }
            }
        }
        backlinksDirty = true;
    }

    synchronized void save() {
        JsonObject data = child(root, "data");
        for (Table t : tables.values()) {
            JsonArray rows = new JsonArray();
            for (Object obj : t.rows) {
                JsonObject row = new JsonObject();
                for (Prop p : t.meta.props) {
                    Object v = p.get(obj);
                    if (p.kind == Prop.LIST) {
                        JsonArray a = new JsonArray();
                        if (v != null) {
                            for (Object x : (Collection<?>) v) {
                                a.add(toJson(p, x));
                            }
                        }
                        row.add(p.name, a);
                    } else if (p.kind != Prop.BACKLINK) {
                        row.add(p.name, toJson(p, v));
                    }
                }
                rows.add(row);
            }
            data.add(t.meta.name, rows);
        }
        write(config, root);
        backlinksDirty = true;
    }

    /** A stored value, or a row index when the field (or list) holds model objects. */
    private Object fromJson(Prop p, JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return p.elem.isPrimitive() ? Array.get(Array.newInstance(p.elem, 1), 0) : null;
        }
        return p.model() ? table(p.elem).rows.get(e.getAsInt()) : GSON.fromJson(e, p.elem);
    }

    private JsonElement toJson(Prop p, Object v) {
        Integer row = p.model() && v != null ? table(p.elem).index.get(v) : null;
        if (p.model() && v != null && row == null) {
            throw new IllegalStateException("Field '" + p.name + "' holds an object that is not in this Realm; use insertOrUpdate");
        }
        return GSON.toJsonTree(p.model() ? row : v);
    }

    Table table(Class<?> c) {
        Table t = tables.get(c);
        if (t == null) {
            throw new IllegalArgumentException(c.getSimpleName() + " is not part of the schema for this Realm (" + file.getName() + ")");
        }
        return t;
    }

    synchronized boolean isManaged(Object o) {
        Table t = tables.get(o.getClass());
        return t != null && t.index.containsKey(o);
    }

    synchronized Object insert(Object obj, Map<Object, Object> done) {
        Object target = done.get(obj);
        if (target != null) {
            return target;
        }
        Table t = table(obj.getClass());
        target = t.index.containsKey(obj) ? obj : t.meta.pk == null ? null : t.pks.get(key(t.meta.pk.get(obj)));
        if (target == null) {
            target = t.meta.create();
            t.add(target);
        }
        done.put(obj, target);
        transfer(t.meta, obj, target, x -> insert(x, done));
        if (t.meta.pk != null) {
            t.pks.put(key(t.meta.pk.get(target)), target);
        }
        backlinksDirty = true;
        return target;
    }

    Object copyOut(Object obj, Map<Object, Object> done) {
        Object copy = done.get(obj);
        if (copy == null) {
            Meta m = Meta.of(obj.getClass());
            copy = m.create();
            done.put(obj, copy);
            transfer(m, obj, copy, x -> copyOut(x, done));
        }
        return copy;
    }

    /** Copies the stored fields, mapping linked objects through link; backlinks are left alone. */
    private static void transfer(Meta m, Object from, Object to, UnaryOperator<Object> link) {
        for (Prop p : m.props) {
            Object v = p.get(from);
            if (p.kind == Prop.LIST) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) {
                    for (Object x : (Collection<?>) v) {
                        list.add(p.model() ? link.apply(x) : x);
                    }
                }
                p.set(to, list);
            } else if (p.kind != Prop.BACKLINK) {
                p.set(to, v == null ? null : p.kind == Prop.LINK ? link.apply(v) : v instanceof byte[] ? ((byte[]) v).clone() : v);
            }
        }
    }

    /** The rows of a class, with every @LinkingObjects field filled from the current links. */
    synchronized List<Object> rows(Table t) {
        if (backlinksDirty) {
            for (Table owner : tables.values()) {
                for (Prop b : owner.meta.props) {
                    if (b.kind == Prop.BACKLINK) {
                        Table source = table(b.elem);
                        Prop via = source.meta.prop(b.backlink);
                        Map<Object, List<Object>> found = new IdentityHashMap<>();
                        for (Object s : source.rows) {
                            Object v = via.get(s);
                            for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList(v)) {
                                if (x != null) {
                                    found.computeIfAbsent(x, k -> new ArrayList<>()).add(s);
                                }
                            }
                        }
                        for (Object o : owner.rows) {
                            // Each owner gets a fixed list here. In Realm, @LinkingObjects results
                            // update live; in this stub they change only when rows runs again
                            // after insert, save or decode has marked the backlinks dirty.
                            b.set(o, new RealmResults<>(found.getOrDefault(o, new ArrayList<>())));
                        }
                    }
                }
            }
            backlinksDirty = false;
        }
        return new ArrayList<>(t.rows);
    }

    private static Object key(Object pk) {
        return pk instanceof Number && !(pk instanceof Float || pk instanceof Double) ? ((Number) pk).longValue() : pk;
    }

    /** The stored type name of a plain value class (see the layout above). */
    static String typeOf(Class<?> c) {
        for (Map.Entry<String, List<Class<?>>> t : TYPES.entrySet()) {
            if (t.getValue().contains(c)) {
                return t.getKey();
            }
        }
        throw new IllegalArgumentException("Field type not supported: " + c);
    }

    static final class Table {
        final Meta meta;
        final List<Object> rows = new ArrayList<>();
        final Map<Object, Integer> index = new IdentityHashMap<>();
        final Map<Object, Object> pks = new HashMap<>();

        Table(Meta meta) {
            this.meta = meta;
        }

        void add(Object o) {
            index.put(o, rows.size());
            rows.add(o);
        }
    }

    /** A model class: stored name and stored fields. */
    static final class Meta {
        private static final Map<Class<?>, Meta> CACHE = new ConcurrentHashMap<>();

        final String name;
        final List<Prop> props = new ArrayList<>();
        final Map<String, Prop> byName = new HashMap<>();
        Prop pk;
        private final Constructor<?> constructor;

        static Meta of(Class<?> c) {
            return CACHE.computeIfAbsent(c, Meta::new);
        }

        private Meta(Class<?> c) {
            if (!RealmModel.class.isAssignableFrom(c)) {
                throw new IllegalArgumentException(c.getName() + " is not a Realm model class");
            }
            RealmClass rc = c.getAnnotation(RealmClass.class);
            String n = rc == null ? "" : !rc.name().isEmpty() ? rc.name() : rc.value();
            name = n.isEmpty() ? c.getSimpleName() : n;
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Prop p = new Prop(f);
                props.add(p);
                byName.put(p.name, p);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    pk = p;
                }
            }
            try {
                constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(c.getName() + " needs a no-argument constructor", e);
            }
        }

        Object create() {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }

        Prop prop(String field) {
            Prop p = byName.get(field);
            if (p == null) {
                throw new IllegalArgumentException("Invalid query: field '" + field + "' not found in class '" + name + "'.");
            }
            return p;
        }

        JsonObject schema() {
            JsonObject o = new JsonObject();
            for (Prop p : props) {
                if (p.kind != Prop.BACKLINK) {
                    o.addProperty(p.name, p.type());
                }
            }
            return o;
        }
    }

    static final class Prop {
        static final int VALUE = 0, LINK = 1, LIST = 2, BACKLINK = 3;

        final Field field;
        final String name;
        final int kind;
        final Class<?> elem;
        final String backlink;

        Prop(Field f) {
            field = f;
            name = f.getName();
            LinkingObjects lo = f.getAnnotation(LinkingObjects.class);
            backlink = lo == null ? null : lo.value();
            if (lo != null || Collection.class.isAssignableFrom(f.getType())) {
                kind = lo != null ? BACKLINK : LIST;
                Type g = f.getGenericType();
                Type a = g instanceof ParameterizedType ? ((ParameterizedType) g).getActualTypeArguments()[0] : null;
                if (!(a instanceof Class)) {
                    throw new IllegalArgumentException("Field '" + name + "' must name its element class");
                }
                elem = (Class<?>) a;
            } else {
                kind = RealmModel.class.isAssignableFrom(f.getType()) ? LINK : VALUE;
                elem = f.getType();
            }
        }

        boolean model() {
            return RealmModel.class.isAssignableFrom(elem);
        }

        String type() {
            String t = model() ? Meta.of(elem).name : typeOf(elem);
            return kind == LIST ? "list:" + t : kind == LINK ? "object:" + t : t;
        }

        Object get(Object o) {
            try {
                return field.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object o, Object v) {
            try {
                field.set(o, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
