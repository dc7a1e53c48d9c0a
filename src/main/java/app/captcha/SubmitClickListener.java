/*
 * Click listener for submitting: passes the activity and the optional result callback to
 * CaptchaActivity.submitAnswer, then hides the keyboard.
 */
package app.captcha;

import android.view.View;

import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

public class SubmitClickListener implements View.OnClickListener {
    public final CaptchaActivity activity;
    public final OnCaptchaResultCallback callback;
    
    public SubmitClickListener(CaptchaActivity activity, OnCaptchaResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }
    
    public void onClick(View v) {
        // Submission runs before the keyboard is hidden, and the clicked view is not checked.
        CaptchaActivity.submitAnswer(this.activity, this.callback);
        CaptchaActivity.hideKeyboard(this.activity);
    }
}
