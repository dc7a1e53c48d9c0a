/*
 * Click listener that hands its stored CaptchaActivity to CaptchaActivity.refreshCaptcha, ignoring
 * which view was clicked.
 */
package app.captcha;

import android.view.View;

import com.renberen.captcha.CaptchaActivity;

public class RefreshClickListener implements View.OnClickListener {
    
    public final CaptchaActivity activity;
    
    public RefreshClickListener(CaptchaActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        CaptchaActivity.refreshCaptcha(activity);
    }
}
