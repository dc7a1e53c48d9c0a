/*
 * Owns the BackendClient and the error callback. Its default listener routes auth errors to that
 * callback. Two static helpers send speed test config results to a ConfigListener, which they get
 * by casting the given ResultMarker.
 */
package app.registration.callback;

import android.content.Context;

import com.google.gson.Gson;

import app.registration.api.BackendClient;
import app.speedtest.network.api.ConfigurationEntry;
import app.speedtest.ResultMarker;

import app.account.ui.ConfigListener;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.IOException;

public class RegistrationService implements Registrable {
    public BackendClient client;
    public ErrorCallback callback;
    /**
     * Default Listener.
     */
    public BackendClient.AuthListener listener = new ClientCallbackAdapter(this);

    public RegistrationService(Context ctx, String deviceUid, boolean isTest, ErrorCallback callback) {
        // Field initializers run before the constructor body, so the listener handed to
        // BackendClient on the next line is already set.
        this.callback = callback;
        client = new BackendClient(ctx, deviceUid, isTest, listener);
    }

    /**
     * Handler for speed test config request.
     */
    public static ObservableSource handleError(ResultMarker resultMarker, Throwable throwable) {
        ((ConfigListener) resultMarker).onError(throwable);
        // The listener hears every error. Only non-IOException errors are passed on through
        // Observable.error.
        if (throwable instanceof IOException) {
            // The listener has already been told about the IOException, and the stream just ends
            // without an item.
            return Observable.empty();
        }
        // Errors other than IOException reach both the listener and the downstream subscriber.
        return Observable.error(throwable);
    }

    /**
     * Listener for speed test config.
     */
    public static void sendConfig(ResultMarker resultMarker, ConfigurationEntry entry) {
        // A non-null entry is serialized with a new Gson and delivered as a JSON string. A null
        // entry leads to onConfigNotAvailable instead.
        if (entry != null) {
            String config = new Gson().toJson(entry);
            ((ConfigListener) resultMarker).onConfigDownloaded(config);
            return;
        }
        ((ConfigListener) resultMarker).onConfigNotAvailable();
    }
}
