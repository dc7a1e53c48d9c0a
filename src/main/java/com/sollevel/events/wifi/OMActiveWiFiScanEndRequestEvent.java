/*
 * Requests that an active WiFi scan end. It holds no data, so the Parcel constructor reads nothing
 * and both constructors give the same empty event.
 */
package com.sollevel.events.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.ActiveWiFiScanEndRequestEventCreator;

import com.sollevel.events.OMEvent;

public class OMActiveWiFiScanEndRequestEvent extends OMEvent {

    public OMActiveWiFiScanEndRequestEvent() {}

    public OMActiveWiFiScanEndRequestEvent(Parcel parcel) {}

    public static final Parcelable.Creator<OMActiveWiFiScanEndRequestEvent> CREATOR = new ActiveWiFiScanEndRequestEventCreator();
}
