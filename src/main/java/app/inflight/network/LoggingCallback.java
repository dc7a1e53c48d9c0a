package app.inflight.network;

import android.util.Log;

import java.util.Locale;

import m.b_2;
import m.d_2;
import m.u;

/**
 * Logs each call's URL and outcome under the concrete subclass's name. Overrides call super to
 * keep this logging.
 */
public class LoggingCallback<T> implements d_2<T> {

    @Override
    public void onResponse(b_2<T> call, u<T> response) {
        // Locale.ENGLISH keeps the HTTP code in ASCII digits whatever the device locale.
        String msg = String.format(Locale.ENGLISH,"Call to '%s' succeeded (HTTP %d)", call.request().url(), response.code());
        Log.i(getClass().getCanonicalName(), msg);
    }

    @Override
    public void onFailure(b_2<T> call, Throwable t) {
        final String msg = String.format(Locale.ENGLISH,"Failed to call '%s'.", call.request().url());
        Log.w(getClass().getCanonicalName(), msg, t);
    }
}
