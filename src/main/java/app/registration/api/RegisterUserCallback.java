package app.registration.api;

import android.util.Log;

import m.b_2;
import m.d_2;
import m.u;

/**
 * Callback for call to register user
 */
public class RegisterUserCallback implements d_2<Object> {
    public final BackendClient.AuthListener listener;

    public RegisterUserCallback(BackendClient client, BackendClient.AuthListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(b_2<Object> call, u<Object> response) {
        // Any non-null body counts as success. Its content is not inspected.
        if ((response != null) && (response.b != null)) {
            listener.onSuccess();
        } else {
            listener.onError(new Throwable("empty body for register user"));
        }
    }

    @Override
    public void onFailure(b_2<Object> call, Throwable t) {
        Log.d(BackendClient.TAG, t.getMessage(), t);
        listener.onError(t);
    }
}
