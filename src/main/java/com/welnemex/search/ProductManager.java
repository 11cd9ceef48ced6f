package com.welnemex.search;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.error.NetworkException;
import com.welnemex.product.SearchResult;
import com.welnemex.search.sql.FiltersDatabaseHelper;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Keeps the local product database (the products Realm file and the filters database) up to date
 * and runs product searches.
 */
public class ProductManager {

    private final Configuration config;

    public ProductManager(Configuration config) {
        this.config = config;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(config.getApplicationContext());
    }

    private String lastDownloadKey() {
        return config.getPackageId() + "last_product_download";
    }

    /**
     * Blocking: with a products file present it asks the server for the zip's Last-Modified date.
     * An unreachable server leaves the present file in use.
     */
    public boolean isDownloadRequired() {
        if (!RealmManager.getProductsFile(config).exists())
            return true;

        Date lastModified = ColorCloudSearchService.checkSubscriptionForUpdates(config.getSubscriptionID());
        // No stored date reads as 0, so any server date means an update; a null date, as from an
        // unreachable server, means none. The server date is compared with the device time saved
        // after the last download.
        return lastModified != null && lastModified.getTime() > preferences().getLong(lastDownloadKey(), 0);
    }

    /**
     * Downloads the subscription's zip on a worker thread and extracts the products file and the
     * filters database over the present ones. The future fails with the ZipFileException (or a
     * NetworkException for other I/O failures).
     */
    public CompletableFuture<Void> download(ProgressListener listener) {
        return CompletableFuture.runAsync(() -> {
            File products = RealmManager.getProductsFile(config);
            File filters = FiltersDatabaseHelper.getDatabaseFile(config);
            // Creates the folder the filters database is extracted into.
            filters.getParentFile().mkdirs();

            List<ZipFileNode> nodes = Arrays.asList(
                    new ZipFileNode(RealmManager.getProductsFileName(config), products),
                    new ZipFileNode(FiltersDatabaseHelper.getDatabaseName(config), filters));

            long start = System.currentTimeMillis();
            try {
                new ZipFileDownloadTask(config.getApplicationContext(),
                        ColorCloudSearchService.generateZipDownloadCall(
                                ColorCloudSearchService.setting("welnemex.products.url", ColorCloudSearchService.Amazon), config.getSubscriptionID()),
                        nodes, listener).download();
            } catch (IOException e) {
                throw new NetworkException(9004, "product download failed", e);
            }

            // Reached only when download returned without throwing, so after a failure the
            // download is still required.
            preferences().edit().putLong(lastDownloadKey(), System.currentTimeMillis()).apply();
            Log.d("Variable-SDK", "product download took " + (System.currentTimeMillis() - start) + " ms");
        });
    }

    /**
     * Blocking. A colour term makes a colour search, otherwise a text search; preferOnline asks the
     * remote service, which falls back to the local database.
     */
    public List<SearchResult> search(ProductSearch search) {
        // A new provider per call; the remote one takes the session token current at this moment.
        SearchProvider provider = search.isPreferOnline()
                ? new RemoteSearchProvider(config.getSessionToken(), config.getSubscriptionID())
                : new LocalSearchProvider();

        // A colour term wins: a search with both a colour term and text runs only the colour
        // search.
        return search.getColorSearchTerm() != null ? provider.searchColor(search) : provider.searchText(search);
    }
}
