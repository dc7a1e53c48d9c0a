/*
 * Reports a ConnectionEventType status for a PendingRequest probe; of the three constructor
 * arguments, only status and probe are stored.
 */
package com.sollevel.events;

import app.connection.PendingRequest;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;

public class ThemisProbeEvent extends OMEvent {

    public final ConnectionEventType status;

    public final PendingRequest probe;

    public ThemisProbeEvent(ConnectionEventType s, PendingRequest probe, ConnectionTrigger details)
    {
        status = s;

        // probe may be null, and the next statement checks for null before it reads probe.request.
        this.probe = probe;

        // computed but not stored
        NetworkTransport network = probe != null ? probe.request : NetworkTransport.Undefined;

    }

    public ConnectionEventType getStatus()
    {
        return status;
    }

}
