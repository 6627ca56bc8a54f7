/*
 * Fetches a JSON config from whichever host Constant.API_RELEASE names at the moment of the call,
 * and caches the latest good answer in a lazily created singleton. Each getConfigBean call builds
 * a new Retrofit service on the current host, so a host change takes effect on the next call
 * without any rebuild step.
 */
package com.talmemex.effective.manager;

import com.google.gson.JsonObject;
import com.talmemex.corrosion.Constant;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Keeps the app's config, as the current API host gives it.
 */
public class AppManager {

    private static AppManager mInstance;

    /**
     * Volatile so that a write from the callback thread is seen by later callers.
     */
    private volatile JsonObject configBean;

    public static AppManager getInstance(){
        if(mInstance == null)mInstance = new AppManager();
        return mInstance;
    }

    /**
     * A Retrofit service on the current host, Constant.API_RELEASE.
     */
    static <T> T createApi(Class<T> apis){
        return new Retrofit.Builder()
                .baseUrl(Constant.API_RELEASE)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(apis);
    }

    /**
     * Asks the current host for the config and returns the one kept so far (null before the first
     * answer). A successful answer replaces it; a failed one keeps it.
     */
    public JsonObject getConfigBean(){
        // enqueue returns at once and runs the request on another thread, so the value returned
        // below never comes from this request's own answer.
        createApi(Apis.class).config().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful() && response.body() != null){
                    configBean = response.body();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
            }
        });
        // A failed request leaves the field untouched.
        return configBean;
    }

    interface Apis{

        @GET("config")
        Call<JsonObject> config();
    }
}
