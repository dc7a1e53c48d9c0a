/*
 * Asks the hotspot SDK held by DSHelper to upload its logs, and skips the call when that SDK
 * object is null.
 */
package app.ixvirio;

import com.cytaren.ds.OMDSHotspot;

import logging.connection.ConnectionLogger;

public class HotspotLogUploader implements Runnable {
	public final DSHelper hotspot;

	@Override
	public void run() {
		ConnectionLogger.info("OM.DSHelper", "Calling hotspotUploadLogs");
		OMDSHotspot dsHotspot = hotspot.hotspot;
		if (dsHotspot != null) {
			dsHotspot.hotspotUploadLogs();
		}
	}

	public HotspotLogUploader(DSHelper owner) {
		hotspot = owner;
	}
}
