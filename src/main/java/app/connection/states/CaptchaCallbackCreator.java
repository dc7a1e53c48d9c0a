/*
 * Parcelable creator that ignores the parcel's contents. Each unparcel returns a new
 * CaptchaCallbackListener, and newArray returns OnCaptchaResultCallback arrays.
 */
package app.connection.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.conn.states.CaptchaCallbackListener;
import com.renberen.captcha.OnCaptchaResultCallback;

public final class CaptchaCallbackCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new CaptchaCallbackListener();
    }

    @Override
    public Object[] newArray(int size) {
        return new OnCaptchaResultCallback[size];
    }
}
