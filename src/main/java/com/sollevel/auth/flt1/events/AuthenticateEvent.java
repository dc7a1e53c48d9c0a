/*
 * State-machine event named "AuthenticateEvent". It packs two AuthServicePolicy.Api values and a
 * string array, in the order given, into an AuthPayload held in the inherited mPayload field.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

import app.auth.flt1.payload.AuthPayload;
import inflight.policy.AuthServicePolicy;

/**
 * Event containing the params necessary to perform the authentication.
 *
 */
public class AuthenticateEvent extends StateMachineEvent {
    public AuthenticateEvent(AuthServicePolicy.Api api, AuthServicePolicy.Api APIstateApi, String[] strArray) {
        super("AuthenticateEvent");
        mPayload = new AuthPayload(api, APIstateApi, strArray);
    }
}
