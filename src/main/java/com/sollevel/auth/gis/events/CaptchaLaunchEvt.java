/*
 * State-machine event named "CaptchaLaunchEvt" that stores the captcha URL in a UrlPayload.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

import gis.auth.payload.UrlPayload;

/**
 * Event to launch the Captcha
 *
 */
public class CaptchaLaunchEvt extends StateMachineEvent {

    public CaptchaLaunchEvt(String url) {
        super("CaptchaLaunchEvt");
        mPayload = new UrlPayload(url);
    }

    /**
     * Relies on mPayload still being the UrlPayload set by this constructor, because the cast
     * requires that type.
     */
    public String getCaptchaURL() {
        return ((UrlPayload) mPayload).url;
    }
}
