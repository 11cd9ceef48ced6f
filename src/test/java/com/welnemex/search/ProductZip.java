/*
 * Builds a zip of two product databases from example/data/products.json under the working
 * directory. Each JSON object becomes a LocalProductDetail; all of them go into a Realm file in
 * one transaction, and their filters go into a product_filters SQLite table through
 * FiltersDatabaseHelper. Realm.init must run before Realm.getInstance. The same makerConfig must
 * serve both the filters inserts and getDatabaseFile, so the file that is zipped is the one that
 * was written. The working files are deleted after zipping, and only the zip is returned.
 */
package com.welnemex.search;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welnemex.Configuration;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.search.sql.FiltersDatabaseHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test-scope maker of the product zip the server stand-in serves (products/<subscription>/ zipped, see ServerStandIn):
 * example/data/products.json through the Realm stand-in and FiltersDatabaseHelper.
 */
public final class ProductZip {

    /**
     * Restricts the maker's Realm schema to the five listed classes; it reaches the builder
     * through modules(new Module()).
     */
    @RealmModule(classes = {OfflineSpectralColor.class, LocalProductDetail.class, LocalProductImage.class,
            OfflineBatchedLabColor.class, LocalProductAttribute.class}, library = true)
    static final class Module {
    }

    /**
     * Returns dataFolder/products/vp-dbs-<subscriptionId>.zip. For packageId 5 and subscriptionId
     * 9 that is products/vp-dbs-9.zip, holding 5.realm and 5_filters.db. A zip already at that
     * path is overwritten.
     */
    public static File write(Context context, File dataFolder, long packageId, long subscriptionId) throws IOException {
        JsonArray json;
        try (Reader in = new FileReader(new File(System.getProperty("user.dir"), "example/data/products.json"))) {
            json = JsonParser.parseReader(in).getAsJsonArray();
        }
        List<LocalProductDetail> products = new ArrayList<>();
        for (JsonElement e : json)
            products.add(LocalProductDetail.fromJson(e.getAsJsonObject()));

        // Written under other names, so the app's own files stay absent until the download.
        Realm.init(context);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder().name("maker-" + packageId + ".realm")
                .schemaVersion(7).modules(new Module()).build();
        try (Realm realm = Realm.getInstance(realmConfig)) {
            realm.executeTransaction(r -> products.forEach(r::insertOrUpdate));
        }

        // The session token "maker" and the negated package id (5 becomes -5) form the config that
        // getDatabaseFile later resolves the filters file from.
        Configuration makerConfig = new Configuration.Builder(context).setSessionToken("maker").setPackageID(-packageId).create();
        try (FiltersDatabaseHelper helper = new FiltersDatabaseHelper(makerConfig)) {
            // The table exists before bulkInsert writes into it, and IF NOT EXISTS lets a second
            // run over the same database pass.
            helper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS product_filters (hash INTEGER, filterKey TEXT, "
                    + "translatedKey TEXT, filterValue TEXT, translatedValue TEXT, productUUID TEXT, isInspiration INTEGER)");
            for (LocalProductDetail p : products)
                helper.bulkInsert(p.getUUID(), p.isInspiration(), p.internalProductFilters());
        }

        File zip = new File(dataFolder, "products/vp-dbs-" + subscriptionId + ".zip");
        zip.getParentFile().mkdirs();
        File realmFile = new File(realmConfig.getPath());
        File filtersFile = FiltersDatabaseHelper.getDatabaseFile(makerConfig);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, packageId + ".realm", realmFile);
            add(out, packageId + "_filters.db", filtersFile);
        }
        realmFile.delete();
        // deleteDatabase removes the filters database by name together with its journal files; the
        // Realm file above is removed as a single file only.
        context.deleteDatabase(filtersFile.getName());
        return zip;
    }

    private static void add(ZipOutputStream out, String name, File file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A fixed entry time keeps entry timestamps equal across runs.
        entry.setTime(0);
        out.putNextEntry(entry);
        out.write(Files.readAllBytes(file.toPath()));
        out.closeEntry();
    }
}
