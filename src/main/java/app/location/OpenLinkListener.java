/*
 * Click handler that opens the website of the place held in MapScreenState.placeResult in an app
 * that handles ACTION_VIEW for that URI. Nothing happens when there is no record, when its website
 * is null or empty, or when no app resolves the intent.
 */
package app.location;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.common.MapScreenState;
import com.bramevel.ui.activity.MapsActivity;

public class OpenLinkListener implements View.OnClickListener
{
	public final MapsActivity activity;
	
	public OpenLinkListener(MapsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		HotspotGPRecord record = MapScreenState.placeResult;
		String website;
		if (record != null && !android.text.TextUtils.isEmpty(website = record.website))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(website));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A null result means no installed app can view the URI; checking first avoids an
			// ActivityNotFoundException from startActivity.
			if (intent.resolveActivity(
				activity.getApplicationContext().getPackageManager()) != null)
			{
				activity.startActivity(intent);
			}
		}
	}
}
