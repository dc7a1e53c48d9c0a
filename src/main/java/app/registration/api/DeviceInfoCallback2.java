/*
 * Retrofit callback for the device-record upload. On a successful answer it saves the sent
 * DeviceInfo as JSON under "deviceInfo" and the current time under "deviceInfoTime" in the
 * TokenStore preferences. DeviceInfoUpdater reads both keys back to decide whether to send again.
 */
package app.registration.api;

import android.content.SharedPreferences;
import android.util.Log;

import app.speedtest.network.api.DeviceInfo;
import auth.storage.TokenStore;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores the sent device info and its time once the backend has answered successfully.
 */
public class DeviceInfoCallback2 implements Callback<ResponseBody> {

    public final DeviceInfoUpdater updater;
    public final DeviceInfo deviceInfo;
    public final BackendClient.AuthListener callback;

    public DeviceInfoCallback2(DeviceInfoUpdater updater, DeviceInfo deviceInfo, BackendClient.AuthListener callback) {
        this.updater = updater;
        this.deviceInfo = deviceInfo;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> responseCall, Response<ResponseBody> response) {
        // A non-2xx answer is dropped silently: nothing is stored and the listener is not told, so
        // the next update check sends again.
        if (!response.isSuccessful()) {
            return;
        }
        TokenStore store = DeviceInfoUpdater.getStore(updater);
        SharedPreferences.Editor editor = store.prefs.edit();
        editor.putString("deviceInfo", store.gson.toJson(deviceInfo));
        // The saved time is when the answer arrived, not when the request was sent.
        editor.putLong("deviceInfoTime", System.currentTimeMillis());
        editor.apply();
    }


    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e(DeviceInfoUpdater.TAG, t.getMessage(), t);
        callback.onError(t);
    }
}
