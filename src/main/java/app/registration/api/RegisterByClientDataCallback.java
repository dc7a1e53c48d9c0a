/*
 * Handles the reply to requestAuthToken. It stores the access token and then starts user creation;
 * that second call decides whether the listener finally sees success. A missing body or a
 * transport failure goes straight to the listener's onError, and the failure is also logged at
 * debug level.
 */
package app.registration.api;

import android.util.Log;

import app.speedtest.network.api.TokenResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for requesting a new auth token.
 */
public class RegisterByClientDataCallback implements Callback<TokenResponse> {
    public final BackendClient client;
    public final BackendClient.AuthListener listener;

    public RegisterByClientDataCallback(BackendClient client, BackendClient.AuthListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
        // Retrofit's body() is null for non-2xx replies, so HTTP errors end here too.
        if (response == null || response.body() == null) {
            listener.onError(new Throwable("empty body for register by clientdata"));
            return;
        }
        TokenResponse tokenResponse = response.body();
        String jwtToken = tokenResponse.accessToken;
        // The token is stored before createUser runs, so it stays in storage even if user creation
        // then fails.
        BackendClient.getTokenStorage(client).storeJwtToken(jwtToken);
        // The listener is handed on, so onSuccess fires only once the create-user call returns a
        // body.
        BackendClient.createUser(client, jwtToken, listener);
    }

    @Override
    public void onFailure(Call<TokenResponse> call, Throwable t) {
        Log.d(BackendClient.TAG, t.getMessage(), t);
        listener.onError(t);
    }
}
