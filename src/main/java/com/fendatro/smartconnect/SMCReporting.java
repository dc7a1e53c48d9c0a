/*
 * Connects the reporting interface to app infrastructure. The Wi-Fi IP flag is saved in shared
 * preferences, and VPN session start, interim data and end are each broadcast as an
 * OMVpnActionEvent through the EventCenter singleton. The class keeps no session state, so the
 * caller sets the order of start, updates and end.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.smartconnect.connection.reporting.ISMCReporting;
import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;
import com.sollevel.events.OMVpnActionEvent;

import app.config.ApplicationPrefs;
import app.events.EventCenter;

/**
 * This Class is used for reporting of Wi-Fi IP and VPN usage
 */
public class SMCReporting implements ISMCReporting
{
    public final Context                mContext;
   
    public SMCReporting(Context context)
    {
    	mContext = context;
    }

    @Override
    public void reportWiFiIP(boolean enable)
    {
    	// persist whether the Wi-Fi IP should be reported
    	SharedPreferences.Editor editor = ApplicationPrefs.getInstance(mContext).preferences.edit();
    	// Key "wifi_ip_reporting"; any reader of this flag must use the same key.
    	editor.putBoolean("wifi_ip_reporting", enable);
    	// commit writes synchronously and returns a success flag, which is ignored here.
    	editor.commit();
    }

    @Override
    public void reportVPNSessionStart(SMCVpnInfo vpnInfo, boolean vpnStartupStatus, String errInfo)
    {  	
    	EventCenter.getInstance().broadcast(new OMVpnActionEvent(vpnInfo, vpnStartupStatus, errInfo));
    }

	@Override
	public void updateVPNSessionData(double rx, double tx, double elapsedTime) {
		// The trailing false marks an interim update; reportVPNSessionEnd sends the same event
		// shape with true.
		EventCenter.getInstance().broadcast(new OMVpnActionEvent(rx, tx, elapsedTime, false));
		
	}

	@Override
	public void reportVPNSessionEnd(final double totalBytesRx,
			final double totalBytesTx, final double totalElapsedTime) {
		EventCenter.getInstance().broadcast(new OMVpnActionEvent(totalBytesRx, totalBytesTx, totalElapsedTime, true));
		
	}
	
}
