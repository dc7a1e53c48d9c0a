/*
 * When run, enables or disables all map gestures and sets the progress bar visibility on the map
 * activity, using values fixed at construction.
 */
package app.location;

import com.bramevel.ui.activity.MapsActivity;

public class GestureRunnable implements Runnable {
    public final MapsActivity activity;
    public final boolean gesturesEnabled;
    public final int visibility;

    public GestureRunnable(MapsActivity parentActivity, MapsActivity activity, boolean gesturesEnabled, int visibility) {
        this.activity = activity;
        this.gesturesEnabled = gesturesEnabled;
        this.visibility = visibility;
    }
    public void run() {
        // If the map is missing, the exception also skips the progress bar update.
        try {
            MapsActivity.getMap(activity).getUiSettings().setAllGesturesEnabled(gesturesEnabled);
            MapsActivity.getProgressBar(activity).setVisibility(visibility);
        } catch (NullPointerException e) {
            // map or progress bar not available: ignored
        }
    }
}
