package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event containing the Captcha error code.
 *
 */
public class CaptchaFailureEvt extends StateMachineEvent {
    //Error code
    public final int errorCode;
    
    /**
     * The error code is final and fixed when the event is created.
     */
    public CaptchaFailureEvt(int errorCode) {
        super("CaptchaFailureEvt");
        this.errorCode = errorCode;
    }
}
