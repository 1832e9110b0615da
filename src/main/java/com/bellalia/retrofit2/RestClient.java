package com.bellalia.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bellalia.appdata.Config;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API interface for the server at the Java system property "api.url" when it is
 * set, else at Config.getServerUrl(context). Callbacks run on the main thread (set here, as
 * Retrofit only does so by itself on a Dalvik VM).
 */
public class RestClient {

    private static Retrofit retrofit;

    public static synchronized ApiInterface getApiInterface(Context context) {
        String baseUrl = System.getProperty("api.url");
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = Config.getServerUrl(context);
        }
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return retrofit.create(ApiInterface.class);
    }
}
