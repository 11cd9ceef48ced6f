/*
 * Entry point of the SDK: initialize authenticates a Configuration off the calling thread,
 * prepares local storage, binds the ConnectionManager service and stores the result as the
 * process-wide instance that instance() returns. The work runs as a CompletableFuture chain:
 * ConfigurationAuthentication creates the Variable and binds services, the next stage applies a
 * one-time preference cleanup and initializes Realm, and the last stage publishes the instance and
 * dispatches callbacks through ThreadMarshaller. A repeat call with a matching developer token or
 * positive subscription ID skips all of this and reports the existing instance.
 */
package com.welnemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ProductManager;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

public class Variable {

    /**
     * Stays null until an initialize call succeeds, so instance() throws before then.
     */
    private static Variable INSTANCE;

    /**
     * Return the globally initialized Variable SDK object
     * @return Globally initialized {@link Variable} instance
     */
    public static Variable instance() {
        // requireNonNull throws NullPointerException with this message if called before
        // initialization has finished.
        return Objects.requireNonNull(INSTANCE, "Variable SDK instance was requested before initialized.");
    }

    public static Version getVersion() {
        return new Version("", "3.0.0", "Variable-Color-Framework");
    }

    public static void initialize(final Configuration configuration, final OnVariableColorInitializeListener callback,
                                  final OnErrorListener<VariableException> errorListener) {

        final Configuration currentConfig = INSTANCE != null
                ? INSTANCE.getConfiguration() : null;

        // A matching token skips, as do equal subscription IDs, but only when they are positive:
        // two configs with subscription 0 and different tokens run the full initialization again
        // and replace INSTANCE.
        if (currentConfig != null && (
                (currentConfig.developerToken != null
                        && currentConfig.developerToken.equals(configuration.developerToken))
                        || ((currentConfig.getSubscriptionID() > 0
                        && currentConfig.getSubscriptionID() == configuration.getSubscriptionID())))) {
            Log.d("Variable-SDK", "Skipping Initialization...already init'd");
            // The callback is still dispatched, not called inline, so callers see the same
            // delivery path whether or not initialization ran.
            ThreadMarshaller.dispatch(() -> callback.onInitialize(INSTANCE));
        } else {
            // The ConfigurationAuthentication constructor runs on the calling thread, so the
            // Variable constructor's key setup and Realm.init happen there; only get() runs
            // asynchronously.
            CompletableFuture.supplyAsync(new ConfigurationAuthentication(configuration))
                    .thenApply(sdk -> {
                        if (sdk == null) {
                            //authentication failed
                            return null;
                        }
                        // Runs before RealmManager.initialize.
                        sdk.applyFilterDatabaseNameChangeBugFix();
                        // The product file is compacted only when no product download is required.
                        RealmManager.initialize(configuration, !sdk.getProductManager().isDownloadRequired());
                        return sdk;
                    })
                    .thenAccept(sdk -> {
                        if (sdk == null) {
                            if (errorListener != null) {
                                ThreadMarshaller.dispatch(() -> errorListener.onError(
                                        new VariableException(9002,
                                                "Failed to initialize Variable SDK")));
                            }
                            // A null result reports error 9002 with no cause, while exceptions
                            // thrown in any earlier stage reach exceptionally and carry the cause.
                            return;
                        }
                        INSTANCE = sdk;
                        ThreadMarshaller.dispatch(() -> callback.onInitialize(sdk));
                    })
                    .exceptionally(e -> {
                        Log.e("Variable-SDK", "initialization error", e);
                        if (errorListener != null) {
                            ThreadMarshaller.dispatch(() -> errorListener.onError(
                                    new VariableException(9002,
                                            "Failed to initialize Variable SDK", e)));
                        }
                        return null;
                    });
        }
    }

    private final Configuration mConfig;
    private ConnectionManager connectionManager = null;
    private ProductManager productManager;

    /**
     * Only ConfigurationAuthentication constructs this class; Realm.init here precedes the Realm
     * files that RealmManager opens later in the chain.
     */
    private Variable(Configuration configuration) {
        mConfig = configuration;

        VariableUtil.setupKeys(configuration.getApplicationContext());
        Realm.init(configuration.getApplicationContext());
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    /**
     * Null until the service connection delivers a ConnectionManager.LocalBinder.
     */
    public ConnectionManager getConnectionManager() {
        return this.connectionManager;
    }

    public ProductManager getProductManager() {
        return productManager;
    }

    /**
     * The preference flag limits this to once per install, and the flag and the key removal are
     * written in a single edit.
     */
    private void applyFilterDatabaseNameChangeBugFix() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        if (!preferences.contains("filter_database_bug_fix_applied")) {
            preferences.edit()
                    .putBoolean("filter_database_bug_fix_applied", true)
                    .remove(mConfig.getPackageId() + "last_product_download")
                    .apply();
        }
    }

    private static final class ConfigurationAuthentication implements Supplier<Variable> {

        private final Configuration config;
        private final Variable sdk;

        private ConfigurationAuthentication(Configuration config) {
            this.config = config;
            this.sdk = new Variable(config);
        }

        /**
         * Blocks until onServiceConnected fires. Android delivers ServiceConnection callbacks on
         * the main thread, so this must not run there or the latch would never be released.
         */
        private void bindServices() {
            sdk.productManager = new ProductManager(config);

            final CountDownLatch latch = new CountDownLatch(1);
            final ServiceConnection connection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder iBinder) {
                    // A binder of another type leaves connectionManager null but still releases
                    // the latch, so the wait cannot hang on it.
                    if (iBinder instanceof ConnectionManager.LocalBinder) {
                        sdk.connectionManager = ((ConnectionManager.LocalBinder) iBinder).getService();
                    }
                    latch.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }

            };
            final Intent intent = new Intent(config.getApplicationContext(), ConnectionManager.class);
            // The device API key reaches the service only through this intent extra.
            intent.putExtra("com.welnemex.intent.extras.api_key", config.deviceApiKey);
            config.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            try {
                // An interrupt ends the wait early, and the method returns whether or not the
                // connection manager has been set.
                latch.await();
            } catch (InterruptedException e) {
            }
        }

        @Override
        public Variable get() {
            // Configurations that need no authentication just bind services and succeed.
            if (!config.requiresAuth()) {
                bindServices();
                return sdk;
            }

            // Records whether a saved configuration was loaded, so that a network failure can fall
            // back to it.
            boolean couldLoadConfig = false;
            try {
                couldLoadConfig = config.load();
                JsonObject json = TokenAuthorizer.authSdk("YOUR_SDK_APP_ID", config.developerToken);
                config.save(json);
                bindServices();
                return sdk;
            } catch (NetworkException e) {
                e.printStackTrace();
                if (!couldLoadConfig) {
                    return null;
                }
                bindServices();
                return sdk;
            } catch (Exception e) {
                // Any other failure, including one from load or save, is printed and ends in a
                // null result.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Called on whichever thread ThreadMarshaller.dispatch delivers to, with the initialized
     * instance.
     */
    public interface OnVariableColorInitializeListener {

        void onInitialize(Variable client);

    }
}
