package com.sollevel.auth.flt2.states;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renberen.log.Logger;

import app.flt2.captcha.states.RENBERENLoggerParcelCreator;

/**
 * Parcelable logger that sends info messages to the Android log with tag "RENBERENLogger". It writes
 * no fields when parcelled.
 */
public class RENBERENLogger implements Logger {
    
    public static final Parcelable.Creator<Logger> CREATOR = new RENBERENLoggerParcelCreator();

    public int describeContents() {
        return 0;
    }

    public void info(String message) {
       Log.i("RENBERENLogger", message);
    }

    public void writeToParcel(Parcel parcel, int flags) {
    }
}
