package com.sollevel.events;

import wifi.network.WiFiNetwork;
import app.geofence.GeofencePoi;

/**
 * Event message to notify apps that the POIs database has been updated and/or a new WifiAccess Network has been added
 * 
 */
public class OMPoiUpdateEvent extends OMEvent
{
    /**
     * True when network is set; otherwise poi is set, and the other field stays null.
     */
    public final boolean isNetwork;
    public WiFiNetwork network;
    public GeofencePoi poi;

    public OMPoiUpdateEvent(WiFiNetwork network)
    {
        this.network = network;
        isNetwork = true;
    }

    public OMPoiUpdateEvent(GeofencePoi poi)
    {
        this.poi = poi;
        isNetwork = false;
    }
}
