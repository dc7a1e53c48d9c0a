/*
 * Ends the client-data registration chain. Any non-null response body counts as success. A null
 * body, which includes non-2xx replies, or a transport failure is reported as an error.
 */
package app.registration.api;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for call to register user
 */
public class RegisterUserCallback implements Callback<Object> {
    public final BackendClient.AuthListener listener;

    public RegisterUserCallback(BackendClient client, BackendClient.AuthListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        if ((response != null) && (response.body() != null)) {
            listener.onSuccess();
        } else {
            // The error carries a fixed message and no HTTP status code.
            listener.onError(new Throwable("empty body for register user"));
        }
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        Log.d(BackendClient.TAG, t.getMessage(), t);
        listener.onError(t);
    }
}
