package com.sollevel.auth.gis.events;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The event contains a result notification state for the close captcha operation.
 * 
 * @see CaptchaNotification.CaptchaState
 */
public class CloseCaptchaEvent extends StateMachineEvent {
    public final CaptchaNotification.CaptchaState captchaResult;
    
    /**
     * Holds the captcha state reached when the captcha closed. The value is final and is stored as
     * passed, even if null.
     */
    public CloseCaptchaEvent(CaptchaNotification.CaptchaState captchaNotificationState) {
        super("CloseCaptchaEvent");
        this.captchaResult = captchaNotificationState;
    }
}
