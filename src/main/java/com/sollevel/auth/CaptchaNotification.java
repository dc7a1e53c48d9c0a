package com.sollevel.auth;

/* 
 * An instance of this class contains helpful data to show or hide
 * captcha in the view.
 */
public class CaptchaNotification extends AuthNotification
{
	public static enum CaptchaState
	{
		DisplayCaptcha,
		CloseCaptcha,
		CloseCaptchaLoginFail,
		CaptchaSuccess,
		GatewayReject,
		Timeout;
	}
	public CaptchaState captchaState;
	/**
	 * Stays null until setCaptchaUrl is called.
	 */
	public String captchaUrl;

	public CaptchaNotification(CaptchaState captchaState)
	{
		// The base state is always 0; captchaState carries the meaning of this notification.
		super(0);
		this.captchaState = captchaState;
	}

	public void setCaptchaUrl(String captchaUrl)
	{
		this.captchaUrl = captchaUrl;
	}
}
