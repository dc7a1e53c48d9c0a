/*
 * Logs each call's outcome with the request URL, tagged with the runtime class name so subclasses
 * log under their own name.
 */
package app.inflight.network;

import android.util.Log;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggingCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Any received reply counts as succeeded; the HTTP code in the message tells errors apart.
        String msg = String.format(Locale.ENGLISH,"Call to '%s' succeeded (HTTP %d)", call.request().url(), response.code());
        Log.i(getClass().getCanonicalName(), msg);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        final String msg = String.format(Locale.ENGLISH,"Failed to call '%s'.", call.request().url());
        Log.w(getClass().getCanonicalName(), msg, t);
    }
}
