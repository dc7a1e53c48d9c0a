/*
 * Disconnects the hotspot SDK, stops and clears DSHelper's auth timer, and broadcasts the
 * disconnect result as a logout-status intent. AuthReceiver turns that intent into status 20. If
 * any step throws, the exception message is logged and no broadcast is sent.
 */
package app.ixvirio;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import logging.connection.ConnectionLogger;

public class HotspotDisconnector implements Runnable {
	public final DSHelper hotspot;

	@Override
	public void run() {
		try {
			int result = hotspot.hotspot.hotspotDisconnect();

			ConnectionLogger.info("OM.DSHelper", "hotspotDisconnect result=", result);

			if (hotspot.authTimer != null) {
				hotspot.authTimer.stop();
				hotspot.authTimer = null;
			}

			Intent intent = new Intent();
			intent.setAction("com.iPass.intent.DSLogoutStatus");
			intent.putExtra("results", result);
			LocalBroadcastManager.getInstance(hotspot.context).sendBroadcast(intent);
		}
		catch (Exception e) {
			ConnectionLogger.error("OM.DSHelper", e.getMessage());
		}
	}

	public HotspotDisconnector(DSHelper owner) {
		hotspot = owner;
	}
}
