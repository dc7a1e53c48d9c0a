/*
 * Connectivity event named WaitForThemisStatusEvent that carries the trigger, the requested
 * network and the token in an AmIonRequest, in the order the constructor receives them.
 */
package com.sollevel.conn.events;

import app.wlan.types.ConnectionTrigger;
import net.rentarex.AmIonRequest;
import net.rentarex.TokenRequest;
import wifi.network.WiFiNetwork;

public class WaitForThemisStatusEvent extends ConnectivityEvent
{
    public WaitForThemisStatusEvent(ConnectionTrigger trigger, WiFiNetwork requestedNetwork, TokenRequest token)
    {
        super("WaitForThemisStatusEvent");
        mPayload = new AmIonRequest(trigger, requestedNetwork, token);
    }
}
