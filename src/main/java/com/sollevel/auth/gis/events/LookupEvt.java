/*
 * State-machine event named "LookupEvt" whose LookupPayload is built from either an HTTP response
 * with its URL, or an SSID with a proxy. Both forms also carry the vblParams array and a skip-ping
 * flag.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

import app.net.http.HttpResponse2;
import gis.auth.payload.LookupPayload;

/**
 * Event containing the params necessary to perform lookup.
 *
 */
public class LookupEvt extends StateMachineEvent {

    public LookupEvt(HttpResponse2 response, String url, String[] vblParams, boolean skipPing) {
        super("LookupEvt");
        mPayload = new LookupPayload(response, url, vblParams, skipPing);
    }

    public LookupEvt(String ssid, String proxy, String[] vblParams, boolean skipPing) {
        super("LookupEvt");
        mPayload = new LookupPayload(ssid, proxy, vblParams, skipPing);
    }
}
