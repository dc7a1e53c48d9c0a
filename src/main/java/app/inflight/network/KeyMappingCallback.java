package app.inflight.network;

import android.content.Context;
import android.util.ArrayMap;

import app.diagnostics.PrefKey;

import java.util.Map;

import m.b_2;
import m.u;

/**
 * Subclasses fill handlers in their constructor. Each successful response with a non-null b writes
 * every mapped value to its settings key.
 */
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
    public void onResponse(b_2<T> call, u<T> response) {
        super.onResponse(call, response);

        // Error responses and a null b leave all stored settings unchanged.
        if(!response.isSuccessful() || response.b == null)
            return;

        for(Map.Entry<PrefKey,ValueExtractor<T>> e : handlers.entrySet()) {
            PrefKey key = e.getKey();
            ValueExtractor<T> extractor = e.getValue();
            // A null returned by an extractor is passed on to setValue as it is.
            String value = extractor.get(response.b);
            key.setValue(context, value);
        }
    }
}
