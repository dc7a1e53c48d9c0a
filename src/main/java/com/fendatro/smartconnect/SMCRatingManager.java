package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCMobileNetwork;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.sollevel.events.UserRatingEvent;

import app.device.state.Logger2;
import app.wlan.types.NetworkTransport;
import app.events.EventCenter;

/**
 * Implements the ISMCRating interface for rating a hotspot.
 * On {@link #submit(EnumHotspotRating)} a {@link UserRatingEvent} is broadcast
 * through {@link EventCenter}.
 */

public class SMCRatingManager implements ISMCRating
{
    public static final String          TAG                 = "SMCRatingManager";
    public Context                      mContext;
    public final SMCConnectionManager   mConnectionManager; 
    
    /** 
     * Constructor to create the {@link SMCRatingManager}
     * @param context Application context
     * @param connectionManager connection manager providing the active network
     */
    public SMCRatingManager(Context context,SMCConnectionManager connectionManager)
    {
    	this.mContext  = context;
    	this.mConnectionManager  = connectionManager;
    }

    /**
     * Implementation for {@link ISMCRating#submit(EnumHotspotRating)}
     * @param rating rating id
     */
    @Override
    public void submit(EnumHotspotRating rating)
    {
		// With no active network, the rating is logged and dropped, and nothing is broadcast.
		SMCNetwork network = mConnectionManager.getActiveNetwork();
		if (network == null)
		{
			Logger2.info(TAG, "no active connection");
			return;
		}
		
		// Only Wi-Fi and mobile networks produce an event. Any other SMCNetwork subtype is ignored
		// without a log.
		if (network  instanceof SMCWiFiNetwork)
		{
			final SMCWiFiNetwork wifiNetwork = (SMCWiFiNetwork)network;
			Logger2.info(TAG, "wifi network:", wifiNetwork.getSsid(), " bssid:", wifiNetwork.getBssid(), " rating:",rating);
			// The rating is sent as its ordinal, so reordering the EnumHotspotRating constants
			// changes the value that receivers get.
			EventCenter.getInstance().broadcast(
					new UserRatingEvent(wifiNetwork.getSsid(),
							wifiNetwork.getBssid(), rating.ordinal(), NetworkTransport.WIFI));
		}
		else if (network  instanceof SMCMobileNetwork)
		{
			Logger2.info(TAG, "MDS network rating:",rating);
			// Mobile networks have no SSID or BSSID, so empty strings are sent in their place.
			EventCenter.getInstance().broadcast(
					new UserRatingEvent("", "", rating.ordinal(), NetworkTransport.MDS));
		}
    }
}
