/*
 * Records a WiFi state transition as two ints, new and previous, and round-trips both through a
 * Parcel.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.WiFiStateChangeEventCreator;

import com.sollevel.events.OMEvent;

/*
 * OMEvent Wrapper for WIFI State
 */
public class OMWiFiStateChangeEvent extends OMEvent
{
    public int newState, previousState;
    public OMWiFiStateChangeEvent(int newWiFiState, int previousWiFiState)
    {
        newState = newWiFiState;
        previousState = previousWiFiState;
    }

    /**
     * Return the previous WiFi state
     */
    public int getPreviousWiFiState()
    {
        return previousState;        
    }

    // Parcelable
    @Override
    public void writeToParcel(Parcel parcel, int flags) 
    {
        // The new state is written first and the previous state second; the Parcel constructor
        // reads them in the same order, so swapping either side would exchange the two states.
        parcel.writeInt(newState);
        parcel.writeInt(previousState);
    }

    public OMWiFiStateChangeEvent(Parcel parcel) 
    {
        newState = parcel.readInt();
        previousState = parcel.readInt();
    }

    public static final Parcelable.Creator<OMWiFiStateChangeEvent> CREATOR = new WiFiStateChangeEventCreator();
}
