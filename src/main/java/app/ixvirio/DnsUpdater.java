/*
 * Copies the DNS servers of the current transport network into the hotspot SDK and then starts the
 * hotspot login. On API 21 and later, a missing transport network or missing link properties posts
 * a failure message to DSHelper's shared handler and returns before login. Older versions go
 * straight to doHotspotLogin.
 */
package app.ixvirio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Message;

import app.connection.NetworkTransportHelper;
import app.device.state.DeviceInfoUtil;
import logging.connection.ConnectionLogger;

public class DnsUpdater implements Runnable {
	public final DSHelper hotspot;

	/**
	 * A new Message with what 1 and arg1 255 is posted on each failure path. What these values
	 * mean is up to DSHelper's handler.
	 */
	public final void sendFailureMessage() {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = 255;
		DSHelper.handler.sendMessage(msg);
	}

	@Override
	public void run() {
		if (DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			Network transport = NetworkTransportHelper.getInstance(hotspot.context)
													  .getTransportNetwork();

			if (transport == null) {
				ConnectionLogger.error("OM.DSHelper", "Wifi TransportNetwork not Available");
				sendFailureMessage();
				return;
			}

			ConnectivityManager cm = (ConnectivityManager) hotspot.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			LinkProperties transportLinkProperties = cm.getLinkProperties(transport);

			if (transportLinkProperties != null) {
				// The outcome of setting DNS is only logged, and login proceeds whether it
				// succeeded or not.
				boolean isDnsSet = hotspot.hotspot.hotspotSetDnsServers(transportLinkProperties.getDnsServers());
				ConnectionLogger.info("OM.DSHelper", "hotspotSetDnsServers status=", isDnsSet);
			}
			else {
				ConnectionLogger.error("OM.DSHelper", "LinkProperties not available");
				sendFailureMessage();
				return;
			}
		}
		hotspot.doHotspotLogin();
	}

	public DnsUpdater(DSHelper owner) {
		hotspot = owner;
	}
}
