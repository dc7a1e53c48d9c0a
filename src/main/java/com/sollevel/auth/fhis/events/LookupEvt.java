/*
 * Event named "LookupEvt" that carries an SSID and BSSID pair in a WifiPayload.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

import fhis.payload.WifiPayload;

public class LookupEvt extends StateMachineEvent
{
    public LookupEvt(String ssid, String bssid)
    {
        super("LookupEvt");
        mPayload = new WifiPayload(ssid, bssid);
    }
}
