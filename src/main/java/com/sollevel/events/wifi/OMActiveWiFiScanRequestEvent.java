/*
 * Requests an active WiFi scan after a delay and round-trips that delay through an Android Parcel
 * as a single long.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.ActiveWiFiScanRequestEventCreator;

import com.sollevel.events.OMEvent;

public class OMActiveWiFiScanRequestEvent extends OMEvent {

    public long scanDelay;

    public OMActiveWiFiScanRequestEvent(long scanDelay) {
        this.scanDelay = scanDelay;
    }

    // Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back exactly this one long, so any field added later must
        // be written and read in the same order on both sides.
        dest.writeLong(scanDelay);
    }

    public OMActiveWiFiScanRequestEvent(Parcel parcel) {
        scanDelay = parcel.readLong();
    }

    public static final Parcelable.Creator<OMActiveWiFiScanRequestEvent> CREATOR = new ActiveWiFiScanRequestEventCreator();
}
