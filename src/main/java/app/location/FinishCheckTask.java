/*
 * Runnable that shows the feedback dialog only while the activity is still usable.
 */
package app.location;

import com.bramevel.ui.activity.MapsActivity;

public class FinishCheckTask implements Runnable
{
	public final MapsActivity activity;
	
	public FinishCheckTask(MapsActivity.HotspotSearchCallback owner, MapsActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void run() {
    	// Android cannot attach a dialog window to a destroyed or finishing activity, so both
    	// checks guard the call.
    	if (!MapsActivity.isActivityDestroyed(activity) && !activity.isFinishing()) {
    		MapsActivity.showFeedbackDialog(activity);
    	}
    }
}
