// Stands in for Realm Java's io.realm.RealmObjectSchema during a migration: one stored class of a
// Realm file (see RealmSchema).
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class RealmObjectSchema {

    private final RealmSchema realmSchema;
    private final String className;

    RealmObjectSchema(RealmSchema realmSchema, String className) {
        this.realmSchema = realmSchema;
        this.className = className;
    }

    private JsonObject fields() {
        return realmSchema.schema.getAsJsonObject(className);
    }

    public boolean hasField(String fieldName) {
        return fields().has(fieldName);
    }

    /** Adds a plain-value field; existing rows get 0/false for a primitive type, null otherwise. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // Names go unchecked here; Realm rejects empty names and names over 63 characters.
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields().addProperty(fieldName, RealmStore.typeOf(fieldType));
        JsonElement initial = !fieldType.isPrimitive() ? JsonNull.INSTANCE
                : fieldType == boolean.class ? new JsonPrimitive(false) : new JsonPrimitive(0);
        JsonArray rows = realmSchema.data.getAsJsonArray(className);
        if (rows != null) {
            for (JsonElement row : rows) {
                row.getAsJsonObject().add(fieldName, initial);
            }
        }
        return this;
    }
}
