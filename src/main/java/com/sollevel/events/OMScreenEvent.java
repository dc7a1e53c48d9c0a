/*
 * Carries whether the screen is on and round-trips that flag through an Android Parcel as a single
 * int.
 */
package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.parcel.ScreenEventCreator;

public class OMScreenEvent extends OMEvent
{
    public boolean screenOn;

    public OMScreenEvent(boolean screenOn)
    {
        this.screenOn = screenOn;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(screenOn ? 1 : 0);
    }

    public OMScreenEvent(Parcel parcel)
    {
        // Only exactly 1 reads back as true; any other int, such as 2 or -1, reads back as false.
        screenOn = (parcel.readInt() == 1);
    }

    public static final Parcelable.Creator<OMScreenEvent> CREATOR = new ScreenEventCreator();
}
