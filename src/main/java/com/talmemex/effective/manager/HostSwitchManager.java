/*
 * Probes API hosts in a fixed order through a check endpoint, moving the shared
 * Constant.API_RELEASE to the next host whenever a probe fails or returns non-2xx. requestHost and
 * changeHost call each other, so at most two probes run. Every ending reports onSuccess(true) to
 * the listener and fetches the config.
 */
package com.talmemex.effective.manager;

import com.google.gson.JsonObject;
import com.talmemex.corrosion.Constant;
import com.talmemex.corrosion.listener.OnNetCallBackListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class HostSwitchManager {

    private static HostSwitchManager mInstance;

    public static HostSwitchManager getInstance(){
        if(mInstance == null)mInstance = new HostSwitchManager();
        return mInstance;
    }


    /**
     * Asks the current host; a 2xx answer reports success and reloads the config, anything else
     * moves on through changeHost.
     */
    public void requestHost(OnNetCallBackListener listener) {
        // The Apis instance is created anew on each call, so a retry is built after changeHost has
        // updated API_RELEASE.
        AppManager.createApi(Apis.class).hostSwitch().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(!response.isSuccessful()){
                    changeHost(listener);
                    return;
                }
                if(listener != null){
                    listener.onSuccess(true);
                }
                AppManager.getInstance().getConfigBean();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                changeHost(listener);
            }
        });
    }


    private void changeHost(OnNetCallBackListener listener){
        // On the first host, a failure switches to the second and probes again. A failure there,
        // or on any other host, sets the third and reports success without probing it.
        if(Constant.API_RELEASE.equals("http://api-one.example")){
            Constant.API_RELEASE = "http://api-two.example";
            requestHost(listener);
        }else {
            Constant.API_RELEASE = "http://api-three.example";
            if(listener != null){
                listener.onSuccess(true);
            }
            AppManager.getInstance().getConfigBean();
        }
    }

    interface Apis{

        @GET("url/check")
        Call<JsonObject> hostSwitch();

        @GET("test/check")
        Call<JsonObject> hostCPASwitch();
    }
}
