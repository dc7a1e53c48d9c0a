/*
 * Search box listener that ignores typing and acts only on submit. On submit it clears focus, then
 * geocodes the query when connected or searches the offline database otherwise.
 */
package app.location;

import android.widget.SearchView;

import com.bramevel.ui.activity.MapsActivity;

public class SearchQueryListener implements SearchView.OnQueryTextListener
{
	public final MapsActivity activity;
	
	public SearchQueryListener(MapsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		MapsActivity.getSearchView(activity).clearFocus();
		if (activity.isConnected())
			MapsActivity.sendGeocodeMessage(activity, query);
		else
			MapsActivity.searchOfflineDb(activity, query); // offline
		// Returning false lets the SearchView carry out its default submit action as well.
		return false;
	}
}
