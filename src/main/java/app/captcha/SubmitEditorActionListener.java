/*
 * Lets the keyboard's Done action submit the captcha answer the same way the submit button does:
 * submit, then hide the keyboard.
 */
package app.captcha;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

public class SubmitEditorActionListener implements TextView.OnEditorActionListener {
    
    public final CaptchaActivity activity;
    public final OnCaptchaResultCallback callback;
    
    public SubmitEditorActionListener(CaptchaActivity activity, OnCaptchaResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Only the activity's input field submits; Done from another text view is still
            // consumed.
            if (v == CaptchaActivity.getInputField(activity)) {
                CaptchaActivity.submitAnswer(activity, callback);
                CaptchaActivity.hideKeyboard(activity);
            }
            return true;
        }
        // Other actions return false, so the default handling runs.
        return false;
    }
}
