/*
 * Reports a WiFi network change by SSID with its connectivity and link states. Only ssid and the
 * two states are written to a Parcel, as a string followed by two ordinals, and are read back in
 * that order. networkInfo is therefore null after a round trip.
 */
package com.sollevel.events.wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Parcel;
import android.os.Parcelable;

import app.events.wifi.WiFiNetworkChangedEventCreator;
import app.wlan.types.ConnectivityState;
import app.wlan.types.LinkState;

import com.sollevel.events.OMEvent;

public class OMWiFiNetworkChangedEvent extends OMEvent {

    public NetworkInfo networkInfo;

    public LinkState detailedState;
    public ConnectivityState networkState;
    public String ssid;

    public OMWiFiNetworkChangedEvent(String ssid, ConnectivityState networkState, LinkState detailedState, NetworkInfo networkInfo) {
        this.ssid = ssid;
        this.networkState = networkState;
        this.detailedState = detailedState;
        this.networkInfo = networkInfo;
    }

    /**
     * This constructor leaves networkInfo null.
     */
    public OMWiFiNetworkChangedEvent(String ssid, ConnectivityState networkState, LinkState detailedState, WifiInfo wifiInfo) {
        this.ssid = ssid;
        this.networkState = networkState;
        this.detailedState = detailedState;
    }

    // Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(ssid);

        // A null state is written as -1, which no ordinal can equal, so the reader restores null;
        // a LinkState at ordinal 2 is written as 2 and read back as LinkState.values()[2].
        dest.writeInt(detailedState != null ? detailedState.ordinal() : -1);

        dest.writeInt(networkState != null ? networkState.ordinal() : -1);
    }

    public OMWiFiNetworkChangedEvent(Parcel in) {

        ssid = in.readString();
        // read in the order written by writeToParcel
        int detailedOrdinal = in.readInt();
        detailedState = detailedOrdinal >= 0 ? LinkState.values()[detailedOrdinal] : null;
        int networkOrdinal = in.readInt();
        networkState = networkOrdinal >= 0 ? ConnectivityState.values()[networkOrdinal] : null;
    }

    public  static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = new WiFiNetworkChangedEventCreator();
}
