/*
 * State-machine event named "AuthenticationEvent" whose payload is a LoginPayload built from the
 * given login URL.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.statemachine.StateMachineEvent;

import auth.flt2.payload.LoginPayload;

public class AuthenticationEvent extends StateMachineEvent {
    public AuthenticationEvent(String loginUrl) {
        super("AuthenticationEvent");
        mPayload = new LoginPayload(loginUrl);
    }
}
