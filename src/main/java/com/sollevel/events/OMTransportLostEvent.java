/*
 * Carries the NetworkHolder of a transport that was lost, in a public, mutable field.
 */
package com.sollevel.events;

import app.connection.NetworkHolder;

public class OMTransportLostEvent extends OMEvent {
    public NetworkHolder transport;

    public OMTransportLostEvent(NetworkHolder transport) {
        this.transport = transport;
    }
}
