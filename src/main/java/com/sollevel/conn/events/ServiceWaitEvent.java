/*
 * State-machine event named ServiceWaitEvent. It extends StateMachineEvent directly instead of
 * ConnectivityEvent, and it builds its EntriesRequest payload with the six-argument constructor
 * from a PendingRequest plus policy and profile data.
 */
package com.sollevel.conn.events;

import com.sollevel.statemachine.StateMachineEvent;

import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;
import inflight.policy.AuthServicePolicy;
import net.rentarex.EntriesRequest;

public class ServiceWaitEvent extends StateMachineEvent
{
    public ServiceWaitEvent(ConnectionTrigger trigger,
                            PendingRequest requestedNetwork,
                            boolean vodoConnection,
                            int shortEntryType,
                            AuthServicePolicy authServicePolicy,
                            Object vodoProfile)
    {
        super("ServiceWaitEvent");
        // Arguments are forwarded in the order they were received, and vodoProfile is untyped and
        // passed through as an Object.
        mPayload = new EntriesRequest(trigger,
                requestedNetwork,
                vodoConnection,
                shortEntryType,
                authServicePolicy,
                vodoProfile);
    }
}
