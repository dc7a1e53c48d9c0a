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
        drop();
        EventCenter center = EventCenter.getInstance();
        center.initialize(context);
        return center;
    }

    /**
     * Forgets the shared bus with the receivers earlier tests left on it (listeners of tests and of
     * SDK threads of earlier tests); the next EventCenter.initialize makes a new one.
     */
    public static void drop() {
        try {
            Field shared = LocalBroadcastManager.class.getDeclaredField("mInstance");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EventCenter.instance = null;
    }
}
