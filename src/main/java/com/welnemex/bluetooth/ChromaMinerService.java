package com.welnemex.bluetooth;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Retrofit endpoints of the device-data service. The base URL is the system property
 * "welnemex.chromaminer.url", read on every call.
 */
public interface ChromaMinerService {

    /**
     * Used when the system property is unset.
     */
    String DEFAULT_BASE_URL = "https://chromaminer.example/";

    /**
     * The device message (protobuf ChromaDevice bytes) of one colour module.
     */
    @GET("v1/devices/{serial}")
    Call<ResponseBody> fetchDevice(@Path("serial") String serial);

    /**
     * {"alignment": {"uANN": .., "aANN": ..}, "priorities": [..]}; 404 when the module has none.
     */
    @GET("v1/devices/{serial}/alignment")
    Call<JsonObject> fetchAlignment(@Path("serial") String serial);

    /**
     * The body is streamed, not buffered, so the caller has to read and close it.
     */
    @Streaming
    @GET("v1/spectro/{path}.zip")
    Call<ResponseBody> downloadSpectroZip(@Path("path") String path);

    /**
     * A new client is built on every call, so a changed property takes effect on the next call.
     * Timeouts are 30 s to connect and 60 s to read.
     */
    static ChromaMinerService create() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("welnemex.chromaminer.url", DEFAULT_BASE_URL))
                .client(new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ChromaMinerService.class);
    }

    /**
     * The unexecuted download of the spectro-info zip for a model directory (the serial).
     */
    static Call<ResponseBody> getDownloadSpectroZipCall(String path) {
        // The caller has to execute or enqueue the call.
        return create().downloadSpectroZip(path);
    }
}
