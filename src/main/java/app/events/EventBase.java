package app.events;

/**
 * Abstract base class of EventListener.
 */
public abstract class EventBase {

    /**
     * Key under which EventManager files this listener; subclasses must set it.
     */
    public String mEventName;

    public String getEventName() {
        return mEventName;
    }

    public EventBase() {
        mEventName = "";
    }
}
