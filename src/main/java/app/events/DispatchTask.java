/*
 * Runnable that delivers one Event to a list of listeners when run. EventManager.dispatchEvent
 * builds it with a copy of the listener list and posts it to the main-looper handler. It logs the
 * event name and listener count under the given code. It then calls event.dispatchSelf once per
 * listener, in list order, and the event casts each listener to its typed form.
 */
package app.events;

import app.device.state.Logger2;

import app.util.AppHelpers;

import java.util.Iterator;
import java.util.List;

public class DispatchTask implements Runnable {

    // for log trace only
    public final int code;
    public final String eventName;
    @SuppressWarnings("rawtypes")
	public final List listeners;
    public final Event event;

    public DispatchTask(EventManager eventManager, int code, String eventName, @SuppressWarnings("rawtypes") List listeners, Event event) {
        this.code = code;
        this.eventName = eventName;
        this.listeners = listeners;
        this.event = event;
    }

    @SuppressWarnings("unchecked")
	public void run() {
        Logger2.logEx(code, "OM.EventManager",
                AppHelpers.wrapStringBuilder("Dispatching event... <")
                        .append(this.eventName)
                        .append("> to listeners = ")
                        .append(this.listeners.size()).toString());

        for (Iterator<EventBase> i = this.listeners.iterator(); i.hasNext(); ) {
            EventBase listener = i.next();
            this.event.dispatchSelf(listener);
        }
    }
}
