/*
 * Runnable that calls MapsActivity.updateOnUiThread with View.GONE and true, the same call the
 * search and save tasks make once they finish.
 */
package app.location;

import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class HideViewTask implements Runnable
{
	public final MapsActivity activity;
	
	public HideViewTask(MapsActivity.HotspotSearchCallback owner, MapsActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void run() {
    	MapsActivity.updateOnUiThread(activity, activity, View.GONE, true);
    }
}
