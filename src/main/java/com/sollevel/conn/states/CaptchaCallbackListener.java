/*
 * Receives a captcha outcome and rebroadcasts it through the shared EventCenter, wrapped in a
 * HumanVerifyEvent, so listeners never need a reference to this callback.
 */
package com.sollevel.conn.states;

import android.os.Parcel;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

import app.connection.states.CaptchaCallbackCreator;
import app.events.EventCenter;

/**
 * CaptchaCallbackListener
 * 
 * Broadcasts the captcha result as a HumanVerifyEvent
 */
public class CaptchaCallbackListener implements OnCaptchaResultCallback
{

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void onCaptchaResult(CaptchaOutcome outcome)
	{
		HumanVerifyEvent event = new HumanVerifyEvent(outcome);
		EventCenter.getInstance().broadcast(event);
	}

	/**
	 * Writes nothing, so a parcelled copy carries no state and CREATOR rebuilds it with none.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

	}
	
	public static final Creator<OnCaptchaResultCallback> CREATOR = new CaptchaCallbackCreator();
}
