/*
 * Handles the Close button: logs the click, hides the keyboard, reports a failed outcome when a
 * callback exists, then finishes the activity.
 */
package app.captcha;

import android.view.View;

import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

public class CloseClickListener implements View.OnClickListener {
  public final CaptchaActivity activity;
  public final OnCaptchaResultCallback callback;
  
  public CloseClickListener(CaptchaActivity activity, OnCaptchaResultCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }
  
  public void onClick(View v) {
    CaptchaActivity.writeLog(this.activity, CaptchaActivity.getLogger(this.activity), "user clicked (Close)");
    CaptchaActivity.hideKeyboard(this.activity);
    // Without a callback the timer is left alone and nothing is reported, but the activity still
    // finishes.
    if (this.callback != null) {
      CaptchaActivity.getTimer(this.activity).cancel();
      this.callback.onCaptchaResult(OnCaptchaResultCallback.CaptchaOutcome.FAILED);
    }
    this.activity.finish();
  }
}
