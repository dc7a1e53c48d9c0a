/*
 * Opens navigation toward one hotspot when the view is clicked; the hotspot is bound at
 * construction, so each listener targets a single hotspot.
 */
package app.location;

import android.view.View;

import app.hotspot.Hotspot2;
import com.bramevel.ui.activity.MapsActivity;

public class HotspotClickListener implements View.OnClickListener {
    public final MapsActivity activity;
    public final Hotspot2 item;

    public HotspotClickListener(MapsActivity activity, Hotspot2 hotspot) {
        this.activity = activity;
        item = hotspot;
    }
    @Override
    public void onClick(View v) {
        MapsActivity.openNavigation(activity, item);
    }
}
