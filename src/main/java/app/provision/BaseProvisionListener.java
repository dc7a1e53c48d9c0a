package app.provision;

import com.sollevel.events.OMProvisionEvent;

import app.receiver.EventBus;

/**
 * Base listener class for receiving provision callbacks as OMProvisionEvent
 */
public class BaseProvisionListener implements EventBus.EventReceiverListener {
    /**
     * Each listener instance owns a separate bus; subclasses register and unregister on it.
     */
    public EventBus eventBus = new EventBus();

    /**
     * Ignores events by default; subclasses override to react.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
    }
}
