package app.registration.api;

import android.util.Log;

import m.b_2;
import m.d_2;
import m.u;

/**
 * Callback for call to register by hs token.
 */
public class RegisterByHsTokenCallback implements d_2<Object> {
    public final BackendClient client;
    public final BackendClient.AuthListener listener;

    public RegisterByHsTokenCallback(BackendClient client, BackendClient.AuthListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onFailure(b_2<Object> call, Throwable t) {
        Log.d(BackendClient.TAG, t.getMessage(), t);
        listener.onError(t);
    }

    @Override
    public void onResponse(b_2<Object> call, u<Object> response) {
        if (response == null || response.b == null) {
            listener.onError(new Throwable("empty body for register by hsToken"));
            return;
        }
        // The body only has to be non-null. The new token comes from the Authorization header and
        // is stored before success is reported.
        String newToken = response.a.headers().get("Authorization");
        BackendClient.getTokenStorage(client).storeJwtToken(newToken);
        listener.onSuccess();
    }
}
