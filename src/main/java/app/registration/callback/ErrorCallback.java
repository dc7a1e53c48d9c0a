/*
 * Single-method sink for errors raised during authentication.
 */
package app.registration.callback;

public interface ErrorCallback {
    void onError(Throwable e);
}
