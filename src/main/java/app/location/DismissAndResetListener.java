/*
 * Click handler that first dismisses the stored dialog, then calls MapsActivity.openSavedLocations
 * with the stored activity.
 */
package app.location;

import android.app.Dialog;
import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class DismissAndResetListener implements View.OnClickListener
{
	public final MapsActivity activity;
	public final Dialog dialog;
	
	public DismissAndResetListener(MapsActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		// Dismissal runs before openSavedLocations, so the dialog is already closed even if
		// opening the saved locations throws.
		dialog.dismiss();
		MapsActivity.openSavedLocations(activity);
	}
}
