/*
 * Runnable that passes a stored raw hotspot List, together with the activity's current location,
 * to the sliding fragment's updateDataSet. The list goes through as given, without the
 * de-duplication that HotspotsLoadTask applies.
 */
package app.location;

import com.bramevel.ui.activity.MapsActivity;

import java.util.List;

public class ListUpdateTask implements Runnable
{
	public final MapsActivity activity;
	public final List hotspots;
		
	public ListUpdateTask(MapsActivity.BoundsSearchCallback owner, MapsActivity activity, List hotspots) {
		this.activity = activity;
		this.hotspots = hotspots;
	}
	
    @Override
    public void run() {
    	MapsActivity.getSlidingFragment(activity).updateDataSet(
			hotspots, MapsActivity.getCurrentLocation(activity));
    }
}
