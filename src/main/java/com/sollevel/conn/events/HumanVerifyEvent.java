/*
 * Plain OMEvent, not a state-machine event, that only carries a captcha outcome in its public
 * callback field.
 */
package com.sollevel.conn.events;

import com.sollevel.events.OMEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

public class HumanVerifyEvent extends OMEvent
{
	public OnCaptchaResultCallback.CaptchaOutcome callback;

	public HumanVerifyEvent(OnCaptchaResultCallback.CaptchaOutcome results)
	{
		this.callback = results;
	}
}
