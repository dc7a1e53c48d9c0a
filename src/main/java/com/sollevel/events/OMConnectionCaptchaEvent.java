/*
 * Analytics event holding a captcha id, URL and timestamp.
 */
package com.sollevel.events;

public class OMConnectionCaptchaEvent extends OMConnectionAnalyticsBaseEvent
{
	public String captchaId;
	public String captchaUrl;
	public long timestamp;
}
