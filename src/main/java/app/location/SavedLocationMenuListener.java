/*
 * Handles popup menu picks for one saved-location card, using the location, list position,
 * activity and adapter fixed when the menu was opened.
 */
package app.location;

import android.view.MenuItem;

import app.model.OfflineLocation;
import com.telekom.premiumwifi.R;

import com.bramevel.ui.activity.SavedLocationsActivity;

/*
 *
 * Listener for popup menu inside the "All Saved Locations" activity.
 * The popup menu belongs to an individual search location card.
 *
 */

public class SavedLocationMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    public final OfflineLocation location;
    public final int position;
    public final SavedLocationsActivity activity;
    public final SavedLocationsActivity.LocationAdapter adapter;

    public SavedLocationMenuListener(SavedLocationsActivity act, OfflineLocation current, SavedLocationsActivity.LocationAdapter adp, int pos) {
        activity = act;
        location = current;
        adapter = adp;
        position = pos;
    }

    public boolean onMenuItemClick(MenuItem item) {
        // Delete passes the adapter to the activity, and the edit item passes the position to
        // showDeleteDialog. Unmatched items return false, so the click is not consumed.
        if (item.getItemId() == R.id.menu_delete) {
            activity.deleteLocation(location, adapter);
            return true;
        } else if (item.getItemId() == R.id.menu_edit) {
            activity.showDeleteDialog(location, position);
            return true;
        } else {
            return false;
        }
    }
}
