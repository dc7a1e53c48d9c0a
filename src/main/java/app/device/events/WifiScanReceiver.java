package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.device.state.Logger2;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

/**
 * Turns WIFI_STATE_CHANGED_ACTION broadcasts (Wi-Fi switched on or off) into
 * OMWiFiStateChangeEvent.
 */
public class WifiScanReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent == null || !WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
			return;
		int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		Logger2.info("OM.OSEventReceiver", "onWifiStateChange: ", newState, " previous: ", previousState);
		broadcastEvent(new OMWiFiStateChangeEvent(newState, previousState));
	}
}
