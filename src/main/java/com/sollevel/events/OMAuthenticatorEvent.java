/*
 * Event carrying an AuthNotification from the authenticator that can be parcelled: writeToParcel
 * writes the notification only when it is set, and the Parcel constructor reads it back.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.AuthNotification;

import app.events.parcel.AuthenticatorEventCreator;

/**
 * Event that carries a notification from the Authenticator indicating the Authentication State
 */
public class OMAuthenticatorEvent extends OMEvent {
	
    public static final Parcelable.Creator<OMAuthenticatorEvent> CREATOR = new AuthenticatorEventCreator();

	public AuthNotification notification;

	@Override
    public void writeToParcel(Parcel dest, int flags) {
	    if (this.notification != null) {
	        dest.writeParcelable(notification, flags);
        }
    }

    public OMAuthenticatorEvent(Parcel in){
        // The AuthNotification class loader lets the parcel find the notification's class when
        // rebuilding it.
        notification = in.readParcelable(AuthNotification.class.getClassLoader());
    }
	
	public OMAuthenticatorEvent(AuthNotification notification){
		this.notification = notification;
	}
}
