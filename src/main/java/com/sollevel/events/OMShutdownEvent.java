/*
 * Signals shutdown with no data, so both constructors leave the object empty and the Parcel
 * constructor consumes nothing from the parcel.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.parcel.ShutdownEventCreator;

public class OMShutdownEvent extends OMEvent implements Parcelable
{
    public OMShutdownEvent(Parcel parcel)
    {
    }

    public OMShutdownEvent()
    {
    }

	public static final Parcelable.Creator<OMShutdownEvent> CREATOR = new ShutdownEventCreator();
}
