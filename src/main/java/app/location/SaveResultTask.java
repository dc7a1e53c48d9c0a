/*
 * Runnable that turns the result code of a save-location request into a toast and a progress-view
 * update. Code 112 with a location reports success by name. Code 111 reports a download start and
 * calls updateOnUiThread with VISIBLE and false. Codes 110 and 114, and every other code, call it
 * with GONE and true.
 */
package app.location;

import android.view.View;
import android.widget.Toast;

import app.model.OfflineLocation;
import app.res.StringRes;
import com.bramevel.ui.activity.MapsActivity;

public class SaveResultTask implements Runnable
{
	public final MapsActivity.QueryCallback info;
	public final int code;
	public final OfflineLocation location;
	public final MapsActivity activity;
		
	public SaveResultTask(MapsActivity.QueryCallback info, int code, OfflineLocation location, MapsActivity activity) {
		this.info = info;
		this.code = code;
		this.location = location;
		this.activity = activity;
	}
		
	@Override
	public void run() {
		// A NullPointerException, for example from a null info in the 111 or failure branch, ends
		// the task with no toast.
		try {
			String msg = "";
			// A 112 with a null location falls into the else chain and, matching none of 111, 110
			// or 114, is reported as a failure.
			if (code == 112 && location != null) {
				msg = activity.getString(StringRes.ls_saved_location, 
					location.name);
				MapsActivity.updateOnUiThread(activity, activity, View.GONE, true);
			} else {
				if (code == 111) {
					msg = activity.getString(StringRes.ls_starting_to_download, info.query);
					// This is the only branch that passes VISIBLE and false, because the download
					// has only started.
					MapsActivity.updateOnUiThread(activity, activity, View.VISIBLE, false);
				} else if (code == 110) {
					msg = activity.getString(StringRes.ls_already_saved_location);
					MapsActivity.updateOnUiThread(activity, activity, View.GONE, true);
				} else if (code == 114) {
					msg = activity.getString(StringRes.ls_saved_location_max_limit_reached);
					MapsActivity.updateOnUiThread(activity, activity, View.GONE, true);
				} else {
					msg = activity.getString(StringRes.ls_failed_to_save, info.query);
					MapsActivity.updateOnUiThread(activity, activity, View.GONE, true);
				}
			}
			// Every branch assigns msg, so the toast shows one of the five texts and never the
			// initial empty string.
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			// ignored
		}
	}
}
