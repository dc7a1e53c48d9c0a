/*
 * Success event named "GCCaptchaSuccessEvt" through CaptchaSuccessEvt's name-taking constructor.
 * It carries the captcha reentrail string inside a CaptchaPayload.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gis.events.CaptchaSuccessEvt;

import raltalia.payload.CaptchaPayload;

/**
 * Event to complete the Captcha reentrail
 *
 */
public class GCCaptchaSuccessEvt extends CaptchaSuccessEvt {

    public GCCaptchaSuccessEvt(String captchaReentrail) {
        super("GCCaptchaSuccessEvt");
        mPayload = new CaptchaPayload(captchaReentrail);
    }
}
