/*
 * Declares a Retrofit interface for a product search web service, plus static helpers that each
 * build a one-off client from it. The search, filter, product and count endpoints send a session
 * token and a subscription id as headers, and most send a JSON body. pingServer builds its own
 * client on a fixed host and reports the status call through the two listeners.
 * checkSubscriptionForUpdates issues streaming download calls for a subscription's zip archive,
 * first against a primary base URL and then against a caching one, and returns only the
 * Last-Modified date from the response headers.
 */
package com.welnemex.search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.OnDownloadListener;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

interface ColorCloudSearchService {
    @POST("v2/search2")
    @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
    Call<JsonObject> searchProducts(@Header("Session-Token") String session, @Header("CAS_SUB_ID") long subscription, @Body Map<String, Object> payload);

    @GET("v2/status")
    Call<JsonObject> ping();

    @POST("v2/filters3")
    @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
    Call<JsonObject> fetchFilters2(@Header("Session-Token") String session, @Header("CAS_SUB_ID") long subscription, @Body Map<String, Object> payload);

    @POST("v2/filters3/inspirations")
    @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
    Call<JsonObject> fetchInspirationFilters2(@Header("Session-Token") String session, @Header("CAS_SUB_ID") long subscription, @Body Map<String, Object> payload);

    @POST("v2/products")
    @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
    Call<JsonArray> fetchProductDetailCollection(@Header("Session-Token") String session, @Header("CAS_SUB_ID") long subscription, @Body HashMap<String, Object> payload);

    @POST("v2/product")
    @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
    Call<JsonObject> fetchProductDetails(@Header("Session-Token") String session, @Header("CAS_SUB_ID") long subscription, @Body HashMap<String, String> payload);

    @POST("v2/count")
    @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
    Call<JsonObject> fetchProductCount(@Header("Session-Token") String session, @Header("CAS_SUB_ID") long subscription);

    /**
     * The body is streamed rather than buffered in memory, so callers must close it. The file name
     * is a path relative to the client's base URL.
     */
    @Streaming
    @GET("{file}")
    Call<ResponseBody> downloadProductsZip(@Path("file") String path);


    /**
     * Interface fields are implicitly public static final. requireNonNull makes class
     * initialization fail at once if the URI cannot be converted to an HttpUrl.
     */
    HttpUrl Amazon = Objects.requireNonNull(HttpUrl.get(URI.create("https://downloads.example/v1/")));

    HttpUrl CloudfrontCaching = Objects.requireNonNull(HttpUrl.get(URI.create("https://cache.example/product-db-zips/v1/")));

    /**
     * The base URL named by a system property (welnemex.products.url, welnemex.products.cache.url,
     * welnemex.search.url), read on each call, else the given host.
     */
    static HttpUrl setting(String property, HttpUrl host) {
        // A property value that is not a valid http or https URL makes HttpUrl.get throw
        // IllegalArgumentException here.
        return HttpUrl.get(System.getProperty(property, host.toString()));
    }

    static void pingServer(OnDownloadListener<Void> listener, OnErrorListener<NetworkException> errorCallback) {
        // The empty last segment gives the base URL a trailing slash, which Retrofit requires of a
        // base URL, so that "v2/status" resolves under "ss/".
        HttpUrl.Builder builder =
                new HttpUrl.Builder()
                .scheme("https")
                .host("api.example")
                .addPathSegment("ss")
                .addPathSegment("");

        Retrofit retrofit =
                new Retrofit.Builder()
                        .baseUrl(builder.build())
                        .client(new OkHttpClient.Builder()
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .connectTimeout(60, TimeUnit.SECONDS).build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

        ColorCloudSearchService service = retrofit.create(ColorCloudSearchService.class);
        Call<JsonObject> pingCall = service.ping();
        // The call runs asynchronously, and each ping reaches exactly one of the two listeners
        // once.
        pingCall.enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any non-2xx status counts as a failure even though a response arrived. Only a
                // transport error in onFailure carries a cause.
                if (response.isSuccessful())
                    listener.onDownloadSuccess(null);
                else
                    errorCallback.onError(new NetworkException(9004, "failed to ping server"));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                errorCallback.onError(new NetworkException(9004, "failed to ping server", t));
            }
        });
    }

    /**
     * Locale.US keeps the id in ASCII digits, so id 42 requests "vp-dbs-42.zip" under the given
     * base URL.
     */
    static Call<ResponseBody> generateZipDownloadCall(HttpUrl baseUrl, long subscriptionId) {
        // A connection may take up to ten minutes, while reads and writes are each capped at sixty
        // seconds.
        return new Retrofit.Builder()
                        .baseUrl(Objects.requireNonNull(baseUrl))
                        .client(new OkHttpClient.Builder()
                                .readTimeout(60, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .connectTimeout(10, TimeUnit.MINUTES).build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                .create(ColorCloudSearchService.class)
                .downloadProductsZip(String.format(Locale.US, "vp-dbs-%d.zip", subscriptionId));
    }

    static Date checkSubscriptionForUpdates(long subscriptionId) {
        try {
            // Only the response headers are read here; the streamed body is closed unread.
            var amazon = generateZipDownloadCall(setting("welnemex.products.url", Amazon), subscriptionId).execute();
            // body() can be null for an unsuccessful response, and try-with-resources skips
            // closing a null resource.
            try (var body = amazon.body()) {
                var lastModified = amazon.headers().getDate("Last-Modified");

                // A missing or unparsable header falls through to the caching host.
                if (lastModified != null)
                    return lastModified;
            }
        } catch (IOException e) {
            Log.w("Variable-SDK", "error fetching headers from amazon", e);
            // A network error on the primary host ends the check with null, without trying the
            // caching host.
            return null;
        }

        try {
            var cached = generateZipDownloadCall(setting("welnemex.products.cache.url", CloudfrontCaching), subscriptionId).execute();
            try (var body = cached.body()) {
                // Whatever this host reports, including null, is the final answer.
                return cached.headers().getDate("Last-Modified");
            }
        } catch (IOException e) {
            Log.w("Variable-SDK", "error fetching headers from Cloudfront with Caching", e);
        }

        // Reached only when the request to the caching host failed with an IOException.
        return null;
    }

}
