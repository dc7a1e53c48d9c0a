/*
 * Poll event named "GCCaptchaPollEvt", a name passed to the CaptchaPollEvt constructor. Its
 * payload is a CaptchaPollPayload built from the given GisMessage.
 */
package com.sollevel.auth.gc.events;

import com.sollevel.auth.gis.events.CaptchaPollEvt;

import raltalia.payload.CaptchaPollPayload;
import gis.message.GisMessage;

/**
 * Event to poll the Captcha
 *
 */
public class GCCaptchaPollEvt extends CaptchaPollEvt {

    public GCCaptchaPollEvt(GisMessage gisMessage) {
        super("GCCaptchaPollEvt");
        mPayload = new CaptchaPollPayload(gisMessage);
    }
}
