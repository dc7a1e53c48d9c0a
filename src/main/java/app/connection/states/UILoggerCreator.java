package app.connection.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.renberen.log.Logger;
import com.sollevel.conn.states.RENBERENLogger;

/**
 * Parcelable creator that ignores the parcel contents and returns a new RENBERENLogger on every
 * call.
 */
public final class UILoggerCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return new RENBERENLogger();
    }

    @Override
    public Object[] newArray(int size) {
        return new Logger[size];
    }
}
