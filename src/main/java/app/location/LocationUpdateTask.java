/*
 * Runnable that records a new Location on the activity. When the sliding fragment exists, it
 * labels that location as the current one. It then either runs an offline hotspot query around the
 * location or adds the current-location marker. The offline branch is taken in OFFLINE_LOCATION
 * mode, or whenever the activity reports no connection.
 */
package app.location;

import android.location.Location;

import app.hotspot.HotspotSdk;
import app.res.StringRes;
import com.bramevel.ui.activity.MapsActivity;

public class LocationUpdateTask implements Runnable
{
	public final MapsActivity.LocationChangeListener mode;
	public final MapsActivity activity;
	public final Location location;
		
	public LocationUpdateTask(MapsActivity.LocationChangeListener mode, MapsActivity owner, Location location) {
		this.mode = mode;
		this.activity = owner;
		this.location = location;
	}
	
	@Override
	public void run() {
		// A swallowed NullPointerException ends the task silently, keeping whatever steps already
		// ran.
		try {
			// The location is stored before the fragment check, so it is kept even when the
			// sliding fragment is absent.
			MapsActivity.setCurrentLocation(activity, location);
			if (MapsActivity.getSlidingFragment(activity) != null) {
				String pinnedText = activity.getString(StringRes.ls_current_location);
				MapsActivity.getSlidingFragment(activity).locationLabel.setText(pinnedText);
				Location currentLocation = location;
				// Either condition is enough; a LOCATION-mode update with no connection still
				// takes the offline path.
				if (mode.mode == MapsActivity.LocationChangeListener.Mode.OFFLINE_LOCATION
						|| !activity.isConnected()) {
					// offline
					HotspotSdk.checkInitialized();
					// checkInitialized runs before apiClient is touched; results are delivered to
					// the activity's location listener.
					HotspotSdk.apiClient.performOfflineQueryByLocation(currentLocation.getLatitude(), 
							currentLocation.getLongitude(), 0, 0, null, null, 
							MapsActivity.getLocationListener(activity));
				} else {
					// A connected update in any mode other than LOCATION or OFFLINE_LOCATION does
					// nothing beyond the label.
					if (mode.mode == MapsActivity.LocationChangeListener.Mode.LOCATION) 
						MapsActivity.addCurrentLocationMarker(activity, true);
				}
			}
		} catch (NullPointerException e) {
			// ignored
		}
	}
}
