package app.location;

import app.res.AppSession;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bramevel.ui.activity.MapsActivity;

public class MapClickListener implements GoogleMap.OnMapClickListener
{
	public final MapsActivity activity;
	
	public MapClickListener(MapsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		MapsActivity.getBottomSheet(activity).setHideable(true);
		MapsActivity.getBottomSheet(activity).setState(5);
		if (MapsActivity.getSelectedMarker(activity) != null) {
			MapsActivity.getSelectedMarker(activity).setIcon(
				BitmapDescriptorFactory.fromResource(AppSession.marker));
			MapsActivity.setSelectedMarker(activity, (Marker) null);
			MapsActivity.setSelectedId(activity, "");
		}
	}
}
