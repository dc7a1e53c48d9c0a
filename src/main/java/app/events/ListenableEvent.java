/*
 * Event that delivers itself by casting the listener to TypedEventListener<ListenableEvent>.
 */
package app.events;

@SuppressWarnings("unchecked")
public class ListenableEvent extends Event {
    @Override
    public void dispatchSelf(EventBase listener) {
        ((TypedEventListener<ListenableEvent>)listener).onEvent(this);
    }
}
