/*
 * Carries a captcha outcome as a plain OMEvent, not a state-machine event. CaptchaCallbackListener
 * creates one for each result and broadcasts it through EventCenter.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

/**
 * Event for the captcha outcome.
 *
 */
public class CaptchaResultEvent extends OMEvent {
    public OnCaptchaResultCallback.CaptchaOutcome outcome;
    
    public CaptchaResultEvent(OnCaptchaResultCallback.CaptchaOutcome outcome) {
        this.outcome = outcome;
    }
    
}
