/*
 * State-machine event named "CaptchaValidationFailedEvent" that wraps the validation error code in
 * an ErrorCodePayload assigned to the inherited mPayload.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.statemachine.StateMachineEvent;

import auth.flt2.payload.ErrorCodePayload;

/**
 * Event for validation failed
 * 
 */
public class CaptchaValidationFailedEvent extends StateMachineEvent {
    public CaptchaValidationFailedEvent(int errorCode) {
        super("CaptchaValidationFailedEvent");
        mPayload = new ErrorCodePayload(errorCode);
    }
}
