package com.sollevel.auth.cg.events;

import com.sollevel.auth.gis.events.CaptchaPollEvt;

import cg.auth.payload.CgPollPayload;
import gis.message.PreLoginMessage;

/**
 * CG implementation for polling the captcha server. The payload
 * for this event wraps the pre-login message.
 */
public class CGCaptchaPollEvt extends CaptchaPollEvt
{
	public CGCaptchaPollEvt(PreLoginMessage preLoginMessage)
	{
		// The base is given this class name as its label, and the pre-login message is kept in the
		// payload.
		super("CGCaptchaPollEvt");
		mPayload = new CgPollPayload(preLoginMessage);
	}
}
