/*
 * Final event that delivers itself by casting the listener to TypedEventListener<HandledEvent>.
 */
package app.events;

@SuppressWarnings("unchecked")
public final class HandledEvent extends Event {
    @Override
    public void dispatchSelf(EventBase listener) {
        ((TypedEventListener<HandledEvent>)listener).onEvent(this);
    }
}
