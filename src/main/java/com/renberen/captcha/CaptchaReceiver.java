package com.renberen.captcha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the com.renberen.LAUNCH_CAPTCHA broadcast of FLT2's captcha state and starts the
 * captcha activity from the intent it wraps (Intent.EXTRA_INTENT).
 */
public class CaptchaReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
	}
}
