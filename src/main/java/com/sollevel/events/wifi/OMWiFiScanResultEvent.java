/*
 * Carries WiFi scan results and keeps an empty list rather than null when the constructor is given
 * null.
 */
package com.sollevel.events.wifi;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.WiFiScanResultEventCreator;

import com.sollevel.events.OMEvent;

import java.util.ArrayList;
import java.util.List;

public class OMWiFiScanResultEvent extends OMEvent {

    public List<ScanResult> scanResults = new ArrayList<ScanResult>();

    public OMWiFiScanResultEvent(List<ScanResult> sr)
    {
        if (sr!=null)
        {
            scanResults = sr;
        }
    }
    
    // Parcelable
    @Override
    public void writeToParcel(Parcel parcel, int flags) 
    {
        if (scanResults!=null)
        {
            parcel.writeList(scanResults);
        }
    }

    public OMWiFiScanResultEvent(Parcel parcel) 
    {
        // This relies on the field initializer having already created an empty ArrayList, because
        // readList adds into an existing list rather than creating one.
        parcel.readList(scanResults, null);
    }

    public static final Parcelable.Creator<OMWiFiScanResultEvent> CREATOR = new WiFiScanResultEventCreator();
}
