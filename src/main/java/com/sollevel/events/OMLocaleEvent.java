package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.parcel.LocaleEventCreator;

/**
 * Event message to indicate that there was a change in the device's default locale. The UI
 * might need to be refreshed.
 * 
 */
public class OMLocaleEvent extends OMEvent implements Parcelable
{

    public OMLocaleEvent()
    {
    }

    /**
     * Reads nothing, matching the inherited writeToParcel; the event carries no data.
     */
    public OMLocaleEvent(Parcel in)
    {
    }

    public static final Parcelable.Creator<OMLocaleEvent> CREATOR = new LocaleEventCreator();
}
