/*
 * Map-tap handler that closes the info bottom sheet and clears the marker selection. The sheet is
 * made hideable and then set to STATE_HIDDEN. If a marker was selected, its icon is reset to the
 * marker drawable, and the stored marker and id are reset to null and an empty string.
 */
package app.location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bramevel.ui.activity.MapsActivity;
import com.bramevel.ui.util.LSInfoBottomSheetBehavior;
import com.telekom.premiumwifi.R;

public class MapClickListener implements GoogleMap.OnMapClickListener
{
	public final MapsActivity activity;
	
	public MapClickListener(MapsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		MapsActivity.getBottomSheet(activity).setHideable(true);
		MapsActivity.getBottomSheet(activity).setState(LSInfoBottomSheetBehavior.STATE_HIDDEN);
		// Without a selection, only the sheet is hidden; the selected id is left untouched.
		if (MapsActivity.getSelectedMarker(activity) != null) {
			MapsActivity.getSelectedMarker(activity).setIcon(
				BitmapDescriptorFactory.fromResource(R.drawable.marker));
			MapsActivity.setSelectedMarker(activity, (Marker) null);
			MapsActivity.setSelectedId(activity, "");
		}
	}
}
