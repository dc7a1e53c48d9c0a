/*
 * Forwards provision events from EventCenter to a single listener. register stores the listener
 * and subscribes this bus to OMProvisionEvent; a new listener replaces the earlier one, and a null
 * listener is ignored. unregister clears the listener and unsubscribes. onEvent casts each event
 * to OMProvisionEvent, so any other event type throws ClassCastException, and it does nothing when
 * the event or the listener is null.
 */
package app.receiver;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMProvisionEvent;

import app.events.EventCenter;

public class EventBus extends EventListener
{

    public interface EventReceiverListener
    {

        public abstract void onProvisionCallback(OMProvisionEvent omprovisionevent);
    }


    public EventReceiverListener listener;

    public EventBus()
    {
    }

    public void onEvent(OMEvent omevent)
    {
        OMProvisionEvent omprovisionevent = (OMProvisionEvent)omevent;
        if(omprovisionevent != null && listener != null)
        {
            listener.onProvisionCallback(omprovisionevent);
        }
    }

	public void register(EventReceiverListener eventreceiverlistener)
    {
        if (eventreceiverlistener != null)
        {
            listener = eventreceiverlistener;
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, this);
        }
    }

    public void unregister()
    {
        listener = null;
        EventCenter.getInstance().unsubscribe(this);
    }

}
