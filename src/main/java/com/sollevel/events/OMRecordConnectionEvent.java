/*
 * Bundles a WiFiNetwork, a ConnectionManager.SwitchReason and an untyped payload, all final and
 * set once in the constructor.
 */
package com.sollevel.events;

import app.connection.ConnectionManager;
import wifi.network.WiFiNetwork;

/**
 * OMEvent associated with requesting recording of a connection
 */

public class OMRecordConnectionEvent extends OMEvent {

    public final WiFiNetwork connection;
    public final ConnectionManager.SwitchReason callback;
    /**
     * Typed as Object, so receivers must cast it to whatever type the sender supplied; the
     * constructor accepts null here.
     */
    public final Object payload;

    public OMRecordConnectionEvent(WiFiNetwork connection, ConnectionManager.SwitchReason callback, Object payload) {

        this.connection = connection;
        this.callback = callback;
        this.payload = payload;
    }
}
