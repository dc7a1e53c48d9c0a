/*
 * Click handler that calls MapsActivity.openSavedLocations for the stored activity, like
 * DismissAndResetListener but without dismissing a dialog.
 */
package app.location;

import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class ResetListener implements View.OnClickListener
{
	public final MapsActivity activity;
	
	public ResetListener(MapsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		MapsActivity.openSavedLocations(activity);
	}
}
