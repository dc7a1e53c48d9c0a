/*
 * Parcelable callback, passed through an Intent, that receives the captcha outcome.
 */
package com.renberen.captcha;

import android.os.Parcelable;

public interface OnCaptchaResultCallback extends Parcelable
{
	enum CaptchaOutcome {
		SUCCESS, FAILED, TIMEOUT	
	}
	
	public void onCaptchaResult(CaptchaOutcome r);
}
