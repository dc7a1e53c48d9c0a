package com.sollevel.auth;

import android.os.Parcel;
import android.os.Parcelable;

import auth.AuthNotificationCreator;

/**
 * Result of an authenticator, sent to the connection engine inside an OMAuthenticatorEvent.
 * The one code is read as responseCode, statusCode or getStatus().
 */
public class AuthNotification implements Parcelable {

    public static final Parcelable.Creator CREATOR = new AuthNotificationCreator();

    public int responseCode;
    public int statusCode;

    public AuthNotification(int state) {
        responseCode = state;
        statusCode = state;
    }

    public AuthNotification(Parcel in) {
        this(in.readInt());
    }

    public int getStatus() {
        return statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
    }
}
