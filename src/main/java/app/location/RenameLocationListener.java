/*
 * When the name dialog's OK is pressed, saves the new name for one saved location. The name is
 * written to the database row matching the location's key, and then the in-memory location and its
 * adapter row are updated. Cancel does nothing and reports false.
 */
package app.location;

import com.bramevel.hotspotfinder.AppDatabase;
import com.bramevel.ui.activity.SavedLocationsActivity;

import app.hotspot.HotspotSdk;
import app.hotspot.db.OfflineLocationDao2;
import app.model.OfflineLocation;

import hotspot.search.HotspotFinder;

/*
 *
 * Listener on "OK" for renaming a saved location.
 *
 */

public class RenameLocationListener implements SaveLocationNameDialog.OnNameDialogResultListener {
    public final SavedLocationsActivity activity;
    public final OfflineLocation location;
    public final int position;

    public RenameLocationListener(SavedLocationsActivity act, OfflineLocation loc, int pos) {
        activity = act;
        location = loc;
        position = pos;
    }

    @Override
    public boolean onCancelClick() {
        return false;
    }

    @Override
    public boolean onClickOk(String location) {
        HotspotSdk.checkInitialized();
        HotspotFinder finder = HotspotSdk.apiClient;
        String key = this.location.key;
        AppDatabase database = finder.databaseHolder.database;
        boolean updated = false;
        if (database != null) {
            // Update the stored name of the location with this key.
            OfflineLocationDao2 dao = (OfflineLocationDao2) database.LSOfflineLocationDao();
            // The prepared statement is bound with the name at 1 and the key at 2 and run inside a
            // transaction. The finally block ends the transaction and releases the statement even
            // if the update throws.
            androidx.sqlite.db.SupportSQLiteStatement statement = dao.updateNameStatement.acquire();
            dao.db.beginTransaction();
            try {
                if (location == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, location);
                }
                if (key == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, key);
                }
                statement.executeUpdateDelete();
                dao.db.setTransactionSuccessful();
            } finally {
                dao.db.endTransaction();
                dao.updateNameStatement.release(statement);
            }
            updated = true;
        }

        // Without a database nothing is written or refreshed, yet the method still returns true.
        if (updated) {
            this.location.name = location;
            SavedLocationsActivity.LocationAdapter adapter = activity.adapter;
            adapter.locations.set(position, this.location);
            adapter.notifyDataSetChanged();
        }

        return true;
    }
}
