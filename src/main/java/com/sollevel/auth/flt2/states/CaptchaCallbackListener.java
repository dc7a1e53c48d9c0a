/*
 * Receives each captcha outcome, wraps it in a CaptchaResultEvent and broadcasts it through the
 * EventCenter singleton. The class holds no state, so writeToParcel writes nothing and
 * describeContents returns 0. The static CREATOR, a ParcelCreator, is what Android uses to rebuild
 * it from a parcel.
 */
package com.sollevel.auth.flt2.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.flt2.events.CaptchaResultEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

import app.flt2.captcha.states.ParcelCreator;
import app.events.EventCenter;

public class CaptchaCallbackListener implements OnCaptchaResultCallback {
    
    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR = new ParcelCreator();

    public int describeContents() {
        return 0;
    }

    public void onCaptchaResult(OnCaptchaResultCallback.CaptchaOutcome outcome) {
        EventCenter.getInstance().broadcast(new CaptchaResultEvent(outcome));
    }

    public void writeToParcel(Parcel parcel, int flags) {
    }
    
}
