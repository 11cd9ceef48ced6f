/*
 * Realm-persisted pair of an image url and a type string, stored under the IMAGES schema name. The
 * empty constructor is the one Realm uses for its own instances.
 */
package com.welnemex.product;

import com.welnemex.RealmManager;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass(name = RealmManager.Schemas.IMAGES)
public class LocalProductImage extends RealmObject {

    private String url;
    private String type;

    public LocalProductImage() {
    }

    public LocalProductImage(String url, String type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
