/*
 * Click handler that starts ReportProblemActivity for the hotspot given at construction.
 */
package app.location;

import android.content.Intent;
import android.view.View;

import app.hotspot.Hotspot2;
import com.bramevel.ui.activity.MapsActivity;
import com.bramevel.ui.activity.ReportProblemActivity;

public class ReportProblemListener implements View.OnClickListener
{
	public final MapsActivity activity;
	public final Hotspot2 hotspot;
	
	public ReportProblemListener(MapsActivity activity, Hotspot2 hotspot) {
		this.activity = activity;
		this.hotspot = hotspot;
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity.getApplicationContext(), ReportProblemActivity.class);
		// The hotspot travels as the text from toJsonString under the LSHOTSPOT key, so the
		// receiving activity must read that same key.
		i.putExtra("LSHOTSPOT", hotspot.toJsonString());
		activity.startActivity(i);
	}
}
