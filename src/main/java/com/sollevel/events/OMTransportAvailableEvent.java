/*
 * Announces a NetworkHolder that became available; the public field and the getter expose the same
 * reference, which may be reassigned after construction.
 */
package com.sollevel.events;

import app.connection.NetworkHolder;

public class OMTransportAvailableEvent extends OMEvent {

    public NetworkHolder transportNetwork;

    public OMTransportAvailableEvent(NetworkHolder transport) {
        transportNetwork = transport;
    }

    public NetworkHolder getTransportNetwork(){
        return transportNetwork;
    }
}
