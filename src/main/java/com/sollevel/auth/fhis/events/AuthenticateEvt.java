/*
 * State-machine event named "AuthenticateEvt" that carries the SSID and FhisBase together in a
 * FhisDataPayload.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

import fhis.cache.FhisBase;
import fhis.payload.FhisDataPayload;

public class AuthenticateEvt extends StateMachineEvent
{
    public AuthenticateEvt(String ssid, FhisBase base)
    {
        super("AuthenticateEvt");
        mPayload = new FhisDataPayload(ssid, base);
    }
}
