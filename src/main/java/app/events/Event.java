/*
 * Base for events; each subclass delivers itself to a given listener.
 */
package app.events;

public abstract class Event {
    public abstract void dispatchSelf(EventBase listener);
}
