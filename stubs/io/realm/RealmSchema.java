// Stands in for Realm Java's io.realm.RealmSchema during a migration: the stored classes of a
// Realm file (RealmStore's "schema" and "data" objects), edited in place.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class RealmSchema {

    final JsonObject schema;
    final JsonObject data;

    RealmSchema(JsonObject root) {
        if (!root.has("schema")) {
            root.add("schema", new JsonObject());
        }
        if (!root.has("data")) {
            root.add("data", new JsonObject());
        }
        schema = root.getAsJsonObject("schema");
        data = root.getAsJsonObject("data");
    }

    public boolean contains(String className) {
        return schema.has(className);
    }

    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(this, className) : null;
    }

    /** Renames a class, with its rows and every link and list type naming it. */
    public RealmObjectSchema rename(String oldClassName, String newClassName) {
        if (!contains(oldClassName)) {
            throw new IllegalArgumentException("Class '" + oldClassName + "' does not exist.");
        }
        if (contains(newClassName)) {
            throw new IllegalArgumentException("Class '" + newClassName + "' already exists.");
        }
        schema.add(newClassName, schema.remove(oldClassName));
        JsonElement rows = data.remove(oldClassName);
        if (rows != null) {
            data.add(newClassName, rows);
        }
        for (Map.Entry<String, JsonElement> c : schema.entrySet()) {
            for (Map.Entry<String, JsonElement> f : c.getValue().getAsJsonObject().entrySet()) {
                String type = f.getValue().getAsString();
                for (String prefix : new String[]{"object:", "list:"}) {
                    if (type.equals(prefix + oldClassName)) {
                        f.setValue(new JsonPrimitive(prefix + newClassName));
                    }
                }
            }
        }
        return get(newClassName);
    }
}
