/*
 * Captcha launch event built from a GisMessage. The superclass first stores the message's
 * redirectionUrl in a UrlPayload; this constructor then replaces mPayload with an
 * AuthenticatePayload of the whole message.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gis.events.CaptchaLaunchEvt;

import raltalia.payload.AuthenticatePayload;
import gis.message.GisMessage;

/**
 * Event to launch the Captcha
 *
 */
public class GCCaptchaLaunchEvt extends CaptchaLaunchEvt {

    public GCCaptchaLaunchEvt(GisMessage gisMessage) {
        super(gisMessage.redirectionUrl);
        mPayload = new AuthenticatePayload(gisMessage);
    }
}
