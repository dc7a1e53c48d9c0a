/*
 * State-machine event named "AuthenticateEvt". It packs the GIS username, password, auth method,
 * vblParam array and gisAuthRetryOnNI flag, in that order, into an AuthRequestPayload held in
 * mPayload.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

import gis.auth.payload.AuthRequestPayload;

/**
 * Event containing the params necessary to perform a GIS authentication.
 *
 */
public class AuthenticateEvt extends StateMachineEvent {
    public AuthenticateEvt(String gisUsername, String gisPassword, String gisAuthMethod, String[] vblParam, boolean gisAuthRetryOnNI) {
        super("AuthenticateEvt");
        mPayload = new AuthRequestPayload(gisUsername, gisPassword, gisAuthMethod, vblParam, gisAuthRetryOnNI);
    }
}
