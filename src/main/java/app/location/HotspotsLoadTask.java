/*
 * Runnable that loads a HotspotResponse into the sliding list and then decides whether to open the
 * getRenleLin layer. It removes duplicate hotspots while keeping their first order, and sends the
 * count and the list, with the current location, to the sliding fragment. When getRenleLin is
 * non-null it takes one of three paths: no hotspots, no location provider enabled, or providers
 * on.
 */
package app.location;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotResponse;
import app.res.StringRes;
import com.bramevel.ui.activity.MapsActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HotspotsLoadTask implements Runnable
{
	public final MapsActivity.GpsSearchCallback owner;
	public final HotspotResponse response;
	public final MapsActivity activity;
	
	public HotspotsLoadTask(MapsActivity.GpsSearchCallback owner, HotspotResponse response, MapsActivity activity) {
		this.owner = owner;
		this.response = response;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// A NullPointerException anywhere in the block, from a null response, fragment, layer or
		// service, is swallowed, and steps that already ran stay applied.
		try {
			// LinkedHashSet drops hotspots that equals() treats as duplicates but keeps first-seen
			// order; for example [A, B, A] becomes [A, B], so updateSize receives 2.
			Set<Hotspot2> set = new LinkedHashSet<Hotspot2>(response.getHotspots());
			List<Hotspot2> hotspots = new ArrayList<Hotspot2>(set);
			MapsActivity.getSlidingFragment(activity).updateSize(hotspots.size());
			MapsActivity.getSlidingFragment(activity).updateDataSet(
				hotspots, MapsActivity.getCurrentLocation(activity));
			if (MapsActivity.getRenleLin(activity) != null) {
				// This tests the raw response list, not the de-duplicated one, so it holds only
				// when the server returned no hotspots at all.
				if (response.getHotspots().size() == 0) {
					String msg = "No saved locations";
					MapsActivity.getRenleLin(activity).openLayer(false);
					MapsActivity.getSlidingFragment(activity).setOfflineMsg(
						activity.getString(StringRes.ls_offline_list_no_locations));
				} else {
					if (!owner.locationService.isAnyProviderEnabled(
							activity.getApplicationContext())) {
						// no location provider enabled
						MapsActivity.showOfflineMessage(activity);
					} else {
						MapsActivity.getRenleLin(activity).openLayer(false);
						String msg = "GPS is on and wifi is off with saved locations";
					}
				}
			}
		} catch (NullPointerException e) {
			// ignored
		}
	}
}
