/*
 * Bridges an auth result into the observer of a JwtRefreshObservable. Success emits the token now
 * held in storage, and failure emits the error unchanged.
 */
package app.registration.api;

import io.reactivex.Observer;

/**
 * Observer and callback for asynchronous refresh jwt token response.
 */
public class ObservableCallback implements BackendClient.AuthListener {
    public final JwtRefreshObservable refreshSource;
    public final Observer<? super String> observer;

    public ObservableCallback(JwtRefreshObservable refreshSource, Observer<? super String> observer) {
        this.refreshSource = refreshSource;
        this.observer = observer;
    }

    @Override
    public void onSuccess() {
        // The registration callbacks store the new token before they call onSuccess, so
        // getStoredToken returns the refreshed value.
        observer.onNext(refreshSource.client.getStoredToken());
    }

    @Override
    public void onError(Throwable e) {
        observer.onError(e);
    }
}
