/*
 * Event whose name is LoginEvent rather than its class name; its ProbeLoginPayload bundles the
 * network and access type along with the response and token request.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

import net.rentarex.TokenRequest;
import app.net.http.HttpResponse2;
import wifi.network.WiFiNetwork;
import themis.probe.payload.ProbeLoginPayload;
import app.wlan.types.AccessType;

/**
 * Login event carrying the HTTP response and the token request.
 */
public class StartLoginEvent extends StateMachineEvent {

    public StartLoginEvent(WiFiNetwork network, AccessType accessType, HttpResponse2 httpResponse,
                           TokenRequest tokenRequest){
        super("LoginEvent");
        mPayload = new ProbeLoginPayload(network, accessType, httpResponse, tokenRequest);
    }
}
