/*
 * Builds a SpeedTestManager session and sets up its backend client with the given client id and
 * secret. It records registration type 0 (by client data), which JwtRefreshObservable later reads
 * to pick how to refresh. If no token is stored, or the stored one fails the expiry check, it
 * requests a new token through the client's default listener. It then loads the stored
 * measurements, uploads them one after another with retry, and removes the collected ones when the
 * stream completes.
 */
package app.registration;

import android.content.Context;
import android.text.TextUtils;

import app.registration.callback.RegistrationService;
import app.registration.api.AuthInterceptor;
import app.registration.api.BackendClient;
import app.measurement.db.MeasurementEntry;
import sdk.measurement.ErrorHandler;
import sdk.measurement.MeasurementListValidator;
import sdk.measurement.SpeedTestManager;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class RegistrationClient {

    /**
     * Current session reference
     */
    public SpeedTestManager session;

    public RegistrationClient(Context context, String clientId, String clientSecret, ErrorHandler handler, boolean test) {
        session = new SpeedTestManager(context, test, handler);
        // The cast assumes the session's measurement client is a RegistrationService; any other
        // type throws ClassCastException here.
        final RegistrationService registrationClient = (RegistrationService) session.measurementClient;
        final BackendClient client = registrationClient.client;
        client.appId = clientId;
        client.appSecret = clientSecret;
        // Registration type 0: registration by client data
        client.tokenStorage.prefs.edit().putInt("registrationType", 0).apply();
        // The expiry check uses a reference time of now plus TIMEOUT_MS (ten minutes), not the
        // current time.
        if (TextUtils.isEmpty(client.getStoredToken()) ||
                AuthInterceptor.isJwtTokenExpired(client.getStoredToken(), BackendClient.TIMEOUT_MS + System.currentTimeMillis())) {
            // Creating the user and storing their token
            client.requestAuthToken(client.defaultListener);
        }
        // The same list is passed to every send and then to removeMeasurements, so removal covers
        // what the sends put into it.
        final List<MeasurementEntry> measurements = new ArrayList<>();
        // concatMap waits for each upload to finish before starting the next, so the entries are
        // sent in the order they come.
        session.repository.findMeasurements()
               .flatMapIterable(MeasurementListValidator.INSTANCE)
               .concatMap(entry -> session.sendMeasurementWithRetry(measurements, (MeasurementEntry) entry))
               .onErrorResumeNext((Function<Throwable, ObservableSource>) SpeedTestManager::emptyObservable)
               .doOnComplete(() -> session.removeMeasurements(measurements))
               .subscribe();
    }
}
