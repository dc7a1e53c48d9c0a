/*
 * Pairs a WiFiNetwork with the ConnectionTrigger that goes with it; both fields are final, so the
 * pair is fixed once constructed.
 */
package com.sollevel.events;

import app.wlan.types.ConnectionTrigger;
import wifi.network.WiFiNetwork;

public class OMProceedConnectEvent extends OMEvent {

    public final WiFiNetwork request;
    public final ConnectionTrigger details;

    public OMProceedConnectEvent(WiFiNetwork request, ConnectionTrigger details)
    {
        this.request = request;
        this.details = details;
    }
}
