/*
 * Base state payload for network requests, holding the connection trigger and pending network that
 * every subclass passes up through its constructor. Both are final, and getNetwork returns the
 * network unless a subclass overrides it.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.connection.PendingRequest;
import app.statemachine2.StatePayload;
import app.wlan.types.ConnectionTrigger;

public class  NetworkRequest2 extends StatePayload {
    // reference to the session
    public final ConnectionTrigger session;

    // the network
    public final PendingRequest network;


    public NetworkRequest2(@NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net) {
        network = net;
        session = trigger;
    }

    public PendingRequest getNetwork() {
        return network;
    }
}
