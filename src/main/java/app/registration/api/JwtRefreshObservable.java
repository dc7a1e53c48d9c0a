package app.registration.api;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * JwtRefreshObservable observer methods for Token refresh.
 */
public class JwtRefreshObservable extends Observable<String> {
    public final BackendClient client;

    public JwtRefreshObservable(BackendClient backendClient) {
        super();
        this.client = backendClient;
    }

    @Override
    public void subscribeActual(Observer<? super String> observer) {
        final ObservableCallback onLoad = new ObservableCallback(this, observer);
        // A refresh needs a jwtToken or an appId. Without either, a log entry is written and
        // the observer receives an error.
        if (client.jwtToken != null || client.appId != null) {
            // Registration type 0: by client data, 1: by hs token
            if (client.tokenStorage.prefs.getInt("registrationType", -1) == 0) {
                client.requestAuthToken(onLoad);
            } else if (client.tokenStorage.prefs.getInt("registrationType", -1) == 1) {
                client.apiService.createUserFromHsToken(client.toTextBody(client.jwtToken))
                        .enqueue(new RegisterByHsTokenCallback(client, onLoad));
            } else {
                // Passed to the observer.
                observer.onError(new IllegalStateException("SDK attempted to refresh JWT token without init request"));
            }
        } else {
            Exception exception = new IllegalStateException("SDK attempted to refresh JWT token without having any credentials");
            Log.e(BackendClient.TAG, exception.getMessage(), exception);
            observer.onError(exception);
        }
    }
}
