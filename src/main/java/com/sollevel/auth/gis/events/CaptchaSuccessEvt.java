/*
 * Captcha completion event. The no-argument constructor names it "CaptchaSuccessEvt"; subclasses
 * pass their own event name to the second constructor.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event to complete the Captcha reentrail
 *
 */
public class CaptchaSuccessEvt extends StateMachineEvent {

    public CaptchaSuccessEvt() {
        super("CaptchaSuccessEvt");
    }

    public CaptchaSuccessEvt(String eventName) {
        super(eventName);
    }
}
