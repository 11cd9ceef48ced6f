/*
 * Exchanges an app id and developer token for SDK credentials with one blocking POST. A new
 * Retrofit client with 30-second connect and read timeouts is built for each call. The HTTP status
 * decides the outcome: transport errors and 5xx become NetworkException, other failures
 * IllegalStateException.
 */
package com.welnemex;

import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Exchanges a developer token for SDK credentials at the sign-in service, whose base URL is the
 * system property "welnemex.auth.url".
 */
class TokenAuthorizer {

    /**
     * Used when the "welnemex.auth.url" property is unset.
     */
    static final String DEFAULT_BASE_URL = "https://auth.example/";

    /**
     * A Retrofit interface; the JSON body is the payload map serialized by Gson.
     */
    interface SignInService {
        @POST("v1/sdk/auth")
        @Headers({ "Content-Type: application/json;charset=utf-8", "Accept: application/json" })
        Call<JsonObject> authenticate(@Body Map<String, Object> payload);
    }

    /**
     * Blocking. Returns the credentials JSON that Configuration.save reads. An unreachable service
     * or a server error throws NetworkException; a rejected token throws IllegalStateException.
     */
    static JsonObject authSdk(String appId, String developerToken) throws NetworkException {
        // The request body carries only the app id and the developer token.
        final Map<String, Object> payload = new HashMap<>();
        payload.put("app_id", appId);
        payload.put("developer_token", developerToken);
        final Response<JsonObject> response;
        try {
            response = new Retrofit.Builder()
                    .baseUrl(System.getProperty("welnemex.auth.url", DEFAULT_BASE_URL))
                    .client(new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SignInService.class)
                    .authenticate(payload)
                    .execute();
        } catch (IOException e) {
            // Code 9004 marks the service as unreachable, as opposed to the token being refused.
            throw new NetworkException(9004, "sign-in service unreachable", e);
        }
        // Server-side failures share code 9004 with transport errors.
        if (response.code() >= 500) {
            throw new NetworkException(9004, "sign-in service failed: HTTP " + response.code());
        }
        // Any other non-2xx status, such as 401, or an empty body counts as a rejected token.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IllegalStateException("sign-in rejected: HTTP " + response.code());
        }
        return response.body();
    }
}
