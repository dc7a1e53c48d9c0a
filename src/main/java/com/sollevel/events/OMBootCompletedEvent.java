package com.sollevel.events;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.parcel.BootCompletedEventCreator;

/**
 * Event notifying about a device boot or reboot event.
 * 
 */
public class OMBootCompletedEvent extends OMEvent implements Parcelable {

	public static final Parcelable.Creator<OMBootCompletedEvent> CREATOR = new BootCompletedEventCreator();

    public OMBootCompletedEvent() {

    }

    /**
     * Reads nothing, matching the inherited writeToParcel that writes nothing.
     */
    public OMBootCompletedEvent(Parcel in) {
    }
}
