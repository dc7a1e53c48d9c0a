package app.events;

/**
 * This class provides a common generic way to create an Event Listener
 */
public abstract class TypedEventListener<T extends Event> extends EventBase {
    public TypedEventListener(Class<T> clazz) {
        // Matches the key EventManager.dispatchEvent looks up, the event's class name.
        mEventName = clazz.getName();
    }

    public abstract void onEvent(T event);
}
