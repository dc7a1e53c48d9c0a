/*
 * Rebuilds a captcha result callback from a parcel by creating a fresh CaptchaCallbackListener
 * without reading any parcel data, and sizes arrays as OnCaptchaResultCallback.
 */
package app.flt2.captcha.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.flt2.states.CaptchaCallbackListener;
import com.renberen.captcha.OnCaptchaResultCallback;

public final class ParcelCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new CaptchaCallbackListener();
    }

    @Override
    public Object[] newArray(int size) {
        return new OnCaptchaResultCallback[size];
    }
}
