/*
 * Listens for DispatchableEvent while a partner roaming alert is active, and clears the owning
 * policy's active alert when such an event arrives.
 */
package connection.policy;

import app.events.DispatchableEvent;
import app.events.Event;
import app.events.TypedEventListener;

public class AlertDismissListener extends TypedEventListener
{
    public final PartnerRoamingPolicy partnerPolicy;
    
    /**
     * The filter is the event class handed to TypedEventListener; tryShowAlert passes
     * DispatchableEvent.class.
     */
    public AlertDismissListener(PartnerRoamingPolicy parent, Class filter)
    {
        super(filter);
        partnerPolicy = parent;
    }
    
    @Override
    public void onEvent(Event evt)
    {
        DispatchableEvent dispatch = (DispatchableEvent)evt;
        // Clearing the alert also detaches this listener and drops the policy's reference to it.
        PartnerRoamingPolicy.dismiss(partnerPolicy);
    }
    
}
