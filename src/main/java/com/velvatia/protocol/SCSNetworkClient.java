/*
 * Hands out one shared Retrofit instance for the API, with Gson conversion and a default OkHttp
 * client. It is built on the first call and reused after that.
 */
package com.velvatia.protocol;

import android.content.Context;

import com.velvatia.mobiapp.R;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 *<p>Define methods to get and interact with the Retrofit Api.</p>
 */
public class SCSNetworkClient {
    private static Retrofit retrofit = null;

    public static Retrofit get(Context applicationContext) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        String apiBaseUrl = applicationContext.getResources().getString(R.string.api_server_url);

        // Only the first call's base URL and client take effect; later calls return the cached
        // instance unchanged.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(apiBaseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        return retrofit;
    }
}
