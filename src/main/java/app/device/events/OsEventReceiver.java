/*
 * Base class for the OS broadcast receivers: its onReceive only logs the incoming action, or a
 * null intent or missing action, and subclasses call it first before acting on the intent.
 * broadcastEvent passes events to the EventCenter's main-thread broadcast.
 */
package app.device.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.state.Logger2;
import app.events.EventCenter;
import app.events.parcel.IntentEvent;

/**
* This receiver is a base class for all the OS Event 
* Receivers.
*/

public abstract class OsEventReceiver extends BroadcastReceiver {
    
    public void broadcastEvent(IntentEvent event)
    {
        EventCenter.getInstance().broadcastOnMainThread(event);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This method only logs, so a subclass still has to check the intent and action itself.
        if (intent == null)
        {
            Logger2.error("OM.OSEventReceiver", "unexpected null intent");
        }
        else
        {
            String action = intent.getAction();
            if (action == null)
            {
                Logger2.error("OM.OSEventReceiver", "no action in the intent");
            }
            else
            {
                Logger2.debug("OM.OSEventReceiver", "received: ", action);
            }
        }
    }
}
