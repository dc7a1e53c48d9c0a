/*
 * Runnable that centres the map on a geocoded LatLng and labels the sliding list with the place
 * text. If the map exists, it calls updateOnUiThread with View.GONE and animates the camera to
 * latLng at the zoom returned by zoomForLatitude. Independently, if the sliding fragment exists,
 * it shows ls_near_text formatted with the text.
 */
package app.location;

import android.view.View;

import app.res.StringRes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.bramevel.ui.activity.MapsActivity;

public class MoveCameraTask implements Runnable
{
	public final MapsActivity activity;
	public final LatLng latLng;
	public final String text;
		
	public MoveCameraTask(MapsActivity.GeocodeHandler owner, MapsActivity activity, LatLng latLng, String text) {
		this.activity = activity;
		this.latLng = latLng;
		this.text = text;
	}
	
    @Override
    public void run() {
    	if (MapsActivity.getMap(activity) != null) {
			MapsActivity.updateOnUiThread(activity, activity, View.GONE, true);
			// The zoom is computed as a double from the target latitude and narrowed to float,
			// which newLatLngZoom expects.
			double zoomLevel = MapsActivity.zoomForLatitude(activity, latLng.latitude);
			MapsActivity.getMap(activity).animateCamera(
				CameraUpdateFactory.newLatLngZoom(latLng, (float) zoomLevel));
		}
		if (MapsActivity.getSlidingFragment(activity) != null) {
			String s = String.format(
				activity.getString(StringRes.ls_near_text), text);
			MapsActivity.getSlidingFragment(activity).locationLabel.setText(s);
		}
    }
}
