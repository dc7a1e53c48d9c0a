/*
 * Runnable that redraws the map from a successful hotspot search. It clears the map, re-adds the
 * current-location marker, and then draws either clusters or single hotspots depending on the
 * response type. Finally it stores the pin count and passes it to the sliding fragment. A null
 * response, or a status other than HOTSPOT_SEARCH_SUCCESS, changes nothing.
 */
package app.location;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotCluster;
import app.hotspot.HotspotResponse;
import hotspot.search.model.HotspotSearchStatus;
import com.bramevel.ui.activity.MapsActivity;

import java.util.Arrays;
import java.util.List;

public class SearchResultTask implements Runnable
{
	public final HotspotResponse response;
	public final HotspotSearchStatus status;
	public final MapsActivity activity;
		
	public SearchResultTask(MapsActivity.HotspotSearchCallback owner, HotspotResponse response, HotspotSearchStatus status,
			MapsActivity activity) {
		this.response = response;
		this.status = status;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// A swallowed NullPointerException can leave the map cleared but only partly redrawn.
		try {
			if (response != null && status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS) {
				// clear() removes every marker, which is why the current-location marker is added
				// back right after.
				MapsActivity.getMap(activity).clear();
				MapsActivity.addCurrentLocationMarker(activity, false);
				int pinCount = 0;
				if (response.getResponseType() == HotspotResponse.ResponseType.CLUSTER) {
					HotspotCluster[] c = response.clusters;
					List<HotspotCluster> clusters = Arrays.asList(c);
					if (clusters.size() > 0) {
						for (HotspotCluster cluster : clusters) {
							// pinCount sums cluster sizes; for example, clusters of 3, 1 and 5
							// give 9, while only the size-1 cluster becomes a single marker.
							pinCount += cluster.size;
							if (cluster.size != 1) {
								MapsActivity.handleInfo(activity, cluster);
							} else {
								// A size-1 cluster with a null hotspots array passes null to
								// addLocationMarker.
								Hotspot2 hotspot = cluster.hotspots != null ? cluster.hotspots[0]: null;
								MapsActivity.addLocationMarker(activity, hotspot);
							}
						}
					}
				} else if (response.getResponseType() == (HotspotResponse.ResponseType.HOTSPOT)) {
					// The list is stored on the activity first and read back from there; an empty
					// list leaves pinCount at 0.
					MapsActivity.setHotspots(activity, response.getHotspots());
					if (MapsActivity.getHotspots(activity).size() > 0) {
						for (Hotspot2 hotspot : MapsActivity.getHotspots(activity)) {
							MapsActivity.addLocationMarker(activity, hotspot);
						}
						pinCount = MapsActivity.getHotspots(activity).size();
					}
				}
				MapsActivity.setPinCount(activity, pinCount);
				MapsActivity.getSlidingFragment(activity).updateSize(MapsActivity.getPinCount(activity));
			}
		} catch (NullPointerException e) {
			// ignored
		}
	}
}
