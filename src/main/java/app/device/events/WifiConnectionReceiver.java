package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.device.state.Logger2;

/**
 * Logs SUPPLICANT_CONNECTION_CHANGE_ACTION broadcasts: whether the supplicant daemon is connected.
 * The supplicant states themselves come through SupplicantStateReceiver.
 */
public class WifiConnectionReceiver extends OsEventReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		if (intent == null || !WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction()))
			return;
		boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
		Logger2.info("OM.OSEventReceiver", "onSupplicantConnectionChange: connected=", connected);
	}
}
