/*
 * State-machine event named "CaptchaValidationEvent" whose ValidationPayload holds the captcha
 * data and the URL to validate it against, in that order.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.statemachine.StateMachineEvent;

import auth.flt2.payload.ValidationPayload;

/**
 *  Event for validating the captcha
 * 
 */
public class CaptchaValidationEvent extends StateMachineEvent {
    public CaptchaValidationEvent(String captchaData, String validationUrl) {
        super("CaptchaValidationEvent");
        mPayload = new ValidationPayload(captchaData, validationUrl);
    }
}
