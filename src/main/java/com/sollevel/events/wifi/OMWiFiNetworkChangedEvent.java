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

    /**
     * This field is never written to the parcel, so it is null after unparcelling.
     */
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
     * With this constructor networkInfo stays null.
     */
    public OMWiFiNetworkChangedEvent(String ssid, ConnectivityState networkState, LinkState detailedState, WifiInfo wifiInfo) {
        this.ssid = ssid;
        this.networkState = networkState;
        this.detailedState = detailedState;
    }

    // Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        if (ssid != null)
            dest.writeString(ssid);

        if (detailedState != null)
            dest.writeInt(detailedState.ordinal());

        if (networkState != null)
            dest.writeInt(networkState.ordinal());
    }

    public OMWiFiNetworkChangedEvent(Parcel in) {

        ssid = in.readString();
        // read in the order written by writeToParcel
        detailedState = LinkState.values()[in.readInt()];
        networkState = ConnectivityState.values()[in.readInt()];
    }

    public  static final Parcelable.Creator<OMWiFiNetworkChangedEvent> CREATOR = new WiFiNetworkChangedEventCreator();
}
