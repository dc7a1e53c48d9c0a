package app.events;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * Gives a test an event bus of its own. LocalBroadcastManager keeps one static instance, with the
 * receivers and pending broadcasts of earlier tests, across Robolectric's per-test applications.
 */
public final class FreshEventBus {
    private FreshEventBus() {
    }

    public static EventCenter start(Context context) {
        try {
            Field shared = LocalBroadcastManager.class.getDeclaredField("mInstance");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EventCenter.instance = null;
        EventCenter center = EventCenter.getInstance();
        center.initialize(context);
        return center;
    }
}
