/*
 * Handles the reply to createUserFromHsToken. The new token is read from the Authorization
 * response header, not from the body. It is stored, and then the listener is told of success. A
 * null body or a transport failure reaches the listener's onError; the failure is also logged at
 * debug level.
 */
package app.registration.api;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for call to register by hs token.
 */
public class RegisterByHsTokenCallback implements Callback<Object> {
    public final BackendClient client;
    public final BackendClient.AuthListener listener;

    public RegisterByHsTokenCallback(BackendClient client, BackendClient.AuthListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        Log.d(BackendClient.TAG, t.getMessage(), t);
        listener.onError(t);
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        if (response == null || response.body() == null) {
            listener.onError(new Throwable("empty body for register by hsToken"));
            return;
        }
        // headers().get returns null when the header is absent, and that value is passed on to
        // storeJwtToken.
        String newToken = response.raw().headers().get("Authorization");
        BackendClient.getTokenStorage(client).storeJwtToken(newToken);
        listener.onSuccess();
    }
}
