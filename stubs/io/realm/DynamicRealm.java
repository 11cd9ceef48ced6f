// Stands in for Realm Java's io.realm.DynamicRealm as a RealmMigration sees it: the stored file
// before its rows are read into model classes (layout in RealmStore).
package io.realm;

import com.google.gson.JsonObject;

/**
 * Only the schema here; Realm's DynamicRealm also queries, creates and deletes rows.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(JsonObject root) {
        schema = new RealmSchema(root);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
