/*
 * Carries one WiFi signal strength reading and round-trips it through a Parcel as a single int.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.WiFiRssiEventCreator;

import com.sollevel.events.OMEvent;

/*
 * OMEvent wrapper for RSSI (WiFi).
 */
public class OMWiFiRssiEvent extends OMEvent implements Parcelable
{
    public final int rssi;

    public OMWiFiRssiEvent(int value)
    {
        rssi = value;
    }

    // Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(rssi);
    }

    public OMWiFiRssiEvent(Parcel parcel)
    {
        // rssi is final, so it is assigned only once here, from the single int that writeToParcel
        // writes.
        rssi = parcel.readInt();
    }

    public static final Parcelable.Creator<OMWiFiRssiEvent> CREATOR = new WiFiRssiEventCreator();
}
