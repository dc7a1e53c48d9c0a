package app.events;

/**
 * Use this for objects who want to create events that things can listen to
 */
@SuppressWarnings("unchecked")
public class DispatchableEvent extends Event {
    /**
     * Listeners must extend TypedEventListener, or this cast throws ClassCastException.
     */
    @Override
    public void dispatchSelf(EventBase listener) {
        ((TypedEventListener<DispatchableEvent>)listener).onEvent(this);
    }
}
