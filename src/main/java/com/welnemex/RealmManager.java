/*
 * Builds and caches the Realm configurations for three stores: an encrypted SDK store named
 * "sdk.realm", a product store named after the configuration's package id, and an encrypted device
 * store. Each store binds a fixed set of model classes through a library module, and all three
 * share one schema version and one migration. initialize clears the cached product configuration
 * so that the next lookup rebuilds it from the given Configuration, and it can compact the product
 * file first. The migration renames product classes to the names in Schemas and adds missing
 * fields, and every step checks that its class or field is present first.
 */
package com.welnemex;

import android.util.Log;

import com.welnemex.bluetooth.Alignment;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.search.LocalProductDetail;
import com.welnemex.search.OfflineBatchedLabColor;
import com.welnemex.util.VariableUtil;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.annotations.RealmModule;

import java.io.File;

public class RealmManager {

    /**
     * Raising this number makes Realm run RealmMigrations when it opens any of the three stores
     * written at an older version.
     */
    private static final int SHARED_REALM_VERSION = 7;
    /**
     * Built lazily by getProductConfiguration and reset only by initialize, so it reflects the
     * Configuration passed after the most recent reset.
     */
    private static RealmConfiguration productConfig = null;
    /**
     * Built once per process and never reset, since nothing in it depends on a Configuration.
     */
    private static RealmConfiguration deviceConfig;

    public static void initialize(final Configuration config, boolean compact) {
        // Clearing the cache first makes the compaction and every later lookup use a configuration
        // built from this config rather than one cached from an earlier call.
        productConfig = null;
        if (compact) {
            final RealmConfiguration configuration = getProductConfiguration(config);
            long time = System.currentTimeMillis();
            // The elapsed time is logged in milliseconds.
            Realm.compactRealm(configuration);
            Log.d("Variable-SDK", "compactingRealm took " + (System.currentTimeMillis() - time) + " ms");

            //reopen the compacted realm and run a query against it
            try (Realm realm = Realm.getInstance(getProductConfiguration(config))) {
                // Opening through the cached configuration runs any pending migration, and the
                // query touches product data, so load failures surface here; they are printed and
                // swallowed, so initialization carries on.
                realm.where(LocalProductDetail.class).findFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh configuration on every call rather than caching it, encrypted with the key
     * from VariableUtil and limited to ConfigurationInfo.
     */
    static RealmConfiguration newSdkConfiguration() {
        return new RealmConfiguration.Builder()
                .name("sdk.realm")
                .schemaVersion(SHARED_REALM_VERSION)
                .encryptionKey(VariableUtil.getRealmKey())
                .modules(new SdkRealmModule())
                .migration(new RealmMigrations())
                .compactOnLaunch()
                .build();
    }

    /**
     * After the first build, the argument is ignored until initialize resets the cache: a call
     * with package id "a" followed by one with "b" both return the configuration for "a.realm".
     */
    public static RealmConfiguration getProductConfiguration(final Configuration config) {
        if (productConfig == null) {
            productConfig = new RealmConfiguration.Builder()
                    .name(getProductsFileName(config))
                    .schemaVersion(SHARED_REALM_VERSION)
                    .modules(new ProductSDKRealmModule())
                    .migration(new RealmMigrations())
                    .compactOnLaunch()
                    .build();
        }
        return productConfig;
    }

    /**
     * Unlike the other two configurations, this one does not compact on launch.
     */
    public static RealmConfiguration getDeviceConfiguration() {
        if (deviceConfig == null) {
            deviceConfig = new RealmConfiguration.Builder()
                    .name("deviceConfiguration.dat")
                    .encryptionKey(VariableUtil.getRealmKey())
                    .modules(new DeviceRealmModule())
                    .migration(new RealmMigrations())
                    .schemaVersion(SHARED_REALM_VERSION)
                    .build();
        }
        return deviceConfig;
    }

    /**
     * A package id of "com.example.app" gives "com.example.app.realm", the same name
     * getProductConfiguration uses.
     */
    public static String getProductsFileName(Configuration config) {
        return String.format("%s.realm", config.getPackageId());
    }

    /**
     * Places the product file under the app's internal files directory, under the same name the
     * product configuration opens.
     */
    public static File getProductsFile(Configuration config) {
        File dir = config.getApplicationContext().getFilesDir();
        return new File(dir, getProductsFileName(config));
    }

    /**
     * Library modules have to be passed explicitly through modules(), which is how each
     * configuration above limits its store to these classes.
     */
    @RealmModule(classes = ConfigurationInfo.class, library = true)
    public static class SdkRealmModule {

    }

    @RealmModule(classes = {OfflineSpectralColor.class, LocalProductDetail.class, LocalProductImage.class,
                            OfflineBatchedLabColor.class, LocalProductAttribute.class}, library = true)
    private static final class ProductSDKRealmModule {

    }

    @RealmModule(classes = {ChromaModuleInfo.class, Alignment.class}, library = true)
    public static class DeviceRealmModule {

    }

    /**
     * All three stores share this migration; because every step is guarded by contains or
     * hasField, a step is skipped for a store that lacks the class, and running it from any old
     * version ends in the same schema.
     */
    static final class RealmMigrations implements RealmMigration {

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            if (realm.getSchema().contains("ConfigurationInfo")) {
                final RealmObjectSchema schema = realm.getSchema().get("ConfigurationInfo");
                // The hasField check keeps the field from being added a second time to a store
                // that already has it.
                if (!schema.hasField("e")) {
                    schema.addField("e", long.class);
                }
            }

            if (realm.getSchema().contains("OfflineSpectralColor")) {
                // The rename keeps the stored objects under the new name, so the old name is gone
                // and this step is skipped on later migrations.
                realm.getSchema().rename("OfflineSpectralColor", Schemas.SPECTRUM);
            }

            if (realm.getSchema().contains("OfflineBatchedLabColor")) {
                realm.getSchema().rename("OfflineBatchedLabColor", Schemas.BATCHED_LABS);
            }

            if (realm.getSchema().contains("LocalProductDetail")) {
                realm.getSchema().rename("LocalProductDetail", Schemas.PRODUCTS);
            }

            if (realm.getSchema().contains("LocalProductAttribute")) {
                realm.getSchema().rename("LocalProductAttribute", Schemas.ATTRIBUTES);
            }

            if (realm.getSchema().contains("LocalProductImage")) {
                realm.getSchema().rename("LocalProductImage", Schemas.IMAGES);
            }

            if (realm.getSchema().contains("__ChromaModuleInfo")) {
                final RealmObjectSchema schema = realm.getSchema().get("__ChromaModuleInfo");
                if (!schema.hasField("lastUpdatedAt")) {
                    schema.addField("lastUpdatedAt", long.class);
                }
            }
        }
    }

    /**
     * Target class names for the renames in RealmMigrations.
     */
    public abstract static class Schemas {

        public static final String ATTRIBUTES = "VRLMProductKV";
        public static final String IMAGES = "VRLMProductImage";
        public static final String PRODUCTS = "VRLMOfflineProduct";
        public static final String BATCHED_LABS = "VRLMBatchedLab";
        public static final String SPECTRUM = "VRLMSpectrum";

    }
}
