/*
 * Opens a location card's popup menu by posting a runnable to the clicked view, so the menu is
 * shown on a later pass rather than inside the click.
 */
package app.location;

import android.view.View;

import com.bramevel.ui.activity.SavedLocationsActivity;

/*
 *
 * Popup menu for an individual location card.
 *
 */

public class PopupOpenListener implements View.OnClickListener {
    public final SavedLocationsActivity.LocationAdapter adapter;

    public PopupOpenListener(SavedLocationsActivity.LocationAdapter adp) {
        adapter = adp;
    }

    @Override
    public void onClick(final View v) {
        v.post(new ShowMenuRunnable(this, v));
    }
}
