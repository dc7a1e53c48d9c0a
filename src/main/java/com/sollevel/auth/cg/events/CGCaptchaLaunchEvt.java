package com.sollevel.auth.cg.events;

import com.sollevel.auth.gis.events.CaptchaLaunchEvt;

import cg.auth.payload.CgLaunchPayload;
import gis.message.PreLoginMessage;

/**
 * CG implementation for launching the captcha. Here we take
 * the pre-login message and wrap it in our own CG launch payload.
 */
public class CGCaptchaLaunchEvt extends CaptchaLaunchEvt
{
	public CGCaptchaLaunchEvt(PreLoginMessage preLoginMessage)
	{
		// The base event receives only the pre-login URL, while the whole message goes into
		// mPayload; the message must not be null.
		super(preLoginMessage.preLoginUrl);
		mPayload = new CgLaunchPayload(preLoginMessage);
	}
}
