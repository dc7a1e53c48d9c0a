/*
 * Base for callbacks that copy fields of a reply into preferences: subclass constructors fill
 * handlers, and onResponse applies each entry to the body.
 */
package app.inflight.network;

import android.content.Context;
import android.util.ArrayMap;

import app.diagnostics.PrefKey;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public abstract class KeyMappingCallback<T> extends LoggingCallback<T> {

    interface ValueExtractor<T> {
        String get(T obj);
    }

    public final Context context;

    public final Map<PrefKey, ValueExtractor<T>> handlers = new ArrayMap<>();

    public KeyMappingCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        super.onResponse(call, response);

        // Nothing is stored for an HTTP error or an empty body; e.g. TokenHandler, with one entry,
        // writes JW_TOKEN once per 200 reply with a body and not at all on a 404.
        if(!response.isSuccessful() || response.body() == null)
            return;

        for(Map.Entry<PrefKey,ValueExtractor<T>> e : handlers.entrySet()) {
            PrefKey key = e.getKey();
            ValueExtractor<T> extractor = e.getValue();
            String value = extractor.get(response.body());
            key.setValue(context, value);
        }
    }
}
