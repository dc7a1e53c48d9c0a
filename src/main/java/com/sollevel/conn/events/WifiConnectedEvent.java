/*
 * Connectivity event named WifiConnectedEvent whose CodedRequest payload bundles an entry id, the
 * trigger, the access type, the requested network, the captive-portal check and a profile.
 */
package com.sollevel.conn.events;

import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionTrigger;
import net.rentarex.CodedRequest;
import wifi.network.WiFiNetwork;

/************************************************************************
* Purpose: A wifi connection has been established.
***********************************************************************/
public class WifiConnectedEvent extends ConnectivityEvent
{
    public WifiConnectedEvent(int entryId,
            ConnectionTrigger trigger,
            AccessType requestedAccessType,
            WiFiNetwork requestedNetwork,
            CaptivePortalCheck captivePortalCheck,
            Object profile)
    {
        super("WifiConnectedEvent");

        // The profile is untyped and handed on as an Object, and all arguments keep the order in
        // which they arrive.
        mPayload = new CodedRequest(entryId, trigger, requestedAccessType, requestedNetwork, captivePortalCheck, profile);
    }
}
