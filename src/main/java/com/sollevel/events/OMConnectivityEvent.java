package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.device.state.StringUtils;
import app.events.parcel.ConnectivityEventCreator;
import app.wlan.types.ConnectionStatus2;

/**
 * Event message signifying that there is a change in connectivity.
 */
public class OMConnectivityEvent extends OMEvent {

	/**
	 * Defaults to APP, so the two-argument constructor and the Parcel constructor leave the source
	 * as APP.
	 */
	public ConnectivitySource source = ConnectivitySource.APP;
    public static final Parcelable.Creator<OMConnectivityEvent> CREATOR = new ConnectivityEventCreator();
	/**
	 * Enum to distinguish between OS and App connectivity update
	 */
	public enum ConnectivitySource {
		OS, APP
	}
	/**
	 * The type of connectivity update event
	 * @see ConnectionStatus2
	 */
	public ConnectionStatus2 type;
	/**
	 * Optional message included with certain ConnectionStatus2 types
	 */
	public String message;

    /**
     * The type travels as its ordinal, so reordering ConnectionStatus2 constants changes what the
     * reading side decodes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type != null ? this.type.ordinal() : -1);
        dest.writeString(StringUtils.isNullOrEmpty(this.message) ? null : this.message);
    }

    /**
     * Maps the ordinal back by index into values(); source is not read and stays APP.
     */
    public OMConnectivityEvent(Parcel in){
        int ordinal = in.readInt();
        this.type = ordinal < 0 ? null : ConnectionStatus2.values()[ordinal];
        this.message = in.readString();
    }
	
	public OMConnectivityEvent(ConnectionStatus2 type, String message) {
		this.type = type;
		this.message = message;
	}

    public OMConnectivityEvent(ConnectionStatus2 type, String message, ConnectivitySource source)
    {
        this.type = type;
        this.message = message;
        this.source = source;
    }
}
