/*
 * State-machine event named "CaptchaLaunchEvent" that carries a CaptchaPayload of the captcha
 * provider and the captcha URL, in that order.
 */
package com.sollevel.auth.flt2.events;

import com.sollevel.statemachine.StateMachineEvent;

import auth.flt2.payload.CaptchaPayload;

public class CaptchaLaunchEvent extends StateMachineEvent {
    public CaptchaLaunchEvent(String provider, String captchaUrl) {
        super("CaptchaLaunchEvent");
        mPayload = new CaptchaPayload(provider, captchaUrl);
    }
}
