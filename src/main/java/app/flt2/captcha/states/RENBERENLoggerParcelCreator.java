package app.flt2.captcha.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.renberen.log.Logger;
import com.sollevel.auth.flt2.states.RENBERENLogger;

/**
 * Each parcel yields a fresh RENBERENLogger. Nothing is read from the parcel.
 */
public final class RENBERENLoggerParcelCreator implements Parcelable.Creator<Logger> {
    @Override
    public Logger createFromParcel(Parcel in) {
        return new RENBERENLogger();
    }

    @Override
    public Logger[] newArray(int size) {
        return new Logger[size];
    }
}
