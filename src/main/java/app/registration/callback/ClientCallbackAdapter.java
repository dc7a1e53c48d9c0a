/*
 * Default AuthListener that RegistrationService gives to its BackendClient. Success is ignored,
 * and each error is passed to the service's ErrorCallback.
 */
package app.registration.callback;

import app.registration.api.BackendClient;

/**
 * Forwards authentication errors to the service's error callback.
 */
public class ClientCallbackAdapter implements BackendClient.AuthListener {
    public final RegistrationService service;

    public ClientCallbackAdapter(RegistrationService service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        // Empty
    }

    @Override
    public void onError(Throwable e) {
        // The callback is read at call time, so a callback replaced later on the service receives
        // the error.
        service.callback.onError(e);
    }
}
