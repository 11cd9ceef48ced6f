package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Unification networks of one module batch: the alignment JSON ("uANN", "aANN") and the batch
 * priorities, both stored as JSON text.
 */
public class Alignment extends RealmObject {

    /**
     * There is one row per batch, and insertOrUpdate replaces an existing row for that batch.
     */
    @PrimaryKey
    String sourceBatch;
    String alignment;
    String priorities;

    public Alignment() {
    }

    Alignment(String sourceBatch, JsonObject alignment, JsonArray priorities) {
        this.sourceBatch = sourceBatch;
        this.alignment = alignment.toString();
        // Null priorities are stored as "[]", so getPriorities returns an empty array rather than
        // null.
        this.priorities = priorities == null ? "[]" : priorities.toString();
    }

    public JsonObject getAlignment() {
        // The JSON is parsed on every call, and changes to the returned object are not stored.
        return JsonParser.parseString(alignment).getAsJsonObject();
    }

    public String[] getPriorities() {
        return new Gson().fromJson(priorities, String[].class);
    }
}
