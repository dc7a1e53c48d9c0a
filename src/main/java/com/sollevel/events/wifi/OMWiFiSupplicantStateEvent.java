/*
 * Carries a supplicant state with an error code and round-trips both through a Parcel, writing the
 * state as its enum ordinal after the error code.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.WiFiSupplicantStateEventCreator;
import app.wlan.types.SupplicantState2;

import com.sollevel.events.OMEvent;

public final class OMWiFiSupplicantStateEvent extends OMEvent implements Parcelable
{

	public int errorCode;
	public SupplicantState2 supplicantState;
	
	public OMWiFiSupplicantStateEvent( int errorCode, SupplicantState2 state )
	{
		this.supplicantState = state;
		this.errorCode = errorCode;
	}

	@Override
	public int describeContents()
	{
		// Returns 0 because the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( errorCode );
		if ( supplicantState != null )
			dest.writeInt( supplicantState.ordinal() );
	}
	
	public OMWiFiSupplicantStateEvent( Parcel in )
	{
		errorCode 			= in.readInt();
		// The int read here indexes SupplicantState2.values(), so it must come from the same enum
		// order it was written with; an ordinal of 3 maps back to values()[3].
		supplicantState 	= SupplicantState2.values()[ in.readInt() ];
	}

	public static final Parcelable.Creator<OMWiFiSupplicantStateEvent> CREATOR = new WiFiSupplicantStateEventCreator();
}
