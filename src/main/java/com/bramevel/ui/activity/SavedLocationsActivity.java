/*
 * Lists the offline locations saved through HotspotSdk, and when the intent extra "mode" is
 * "manage" it lets each row open a popup menu. onCreate loads the list once and wraps it in the
 * inner LocationAdapter. In manage mode getView tags each row's arrow with its position, and
 * showPopupMenu reads that tag back to find the location. deleteLocation removes the stored row,
 * then removes the entry from the adapter's list.
 */
package com.bramevel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NavUtils;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bramevel.hotspotfinder.AppDatabase;

import app.hotspot.HotspotSdk;
import app.hotspot.db.OfflineLocationDao2;
import app.model.OfflineLocation;
import hotspot.search.HotspotFinder;
import com.telekom.premiumwifi.R;
import app.res.StringRes;
import app.location.MapUtils;
import app.location.PopupOpenListener;
import app.location.RenameLocationListener;
import app.location.SaveLocationNameDialog;
import app.location.SavedLocationMenuListener;
import app.location.ThemedBaseActivity;

import java.util.List;

public class SavedLocationsActivity extends ThemedBaseActivity
{
	public LocationAdapter adapter;
	public ListView listView;
	public ProgressBar progressBar;
	public TextView descriptionView;
	public String mode;

	/**
	 * Static entry point for the row click listener; the view's tag is the ViewHolder set in
	 * getView, and if the holder or the arrow view is missing the call does nothing.
	 */
	public static void showPopupMenu(SavedLocationsActivity activity, View view) {
		LocationAdapter adapter = activity.adapter;
		LocationAdapter.ViewHolder holder = (LocationAdapter.ViewHolder) view.getTag();

		if (holder != null) {
			ImageView iconRightArrow = holder.iconRightArrow;
			if (iconRightArrow != null) {
				// get index
				int itemIndex = (Integer) iconRightArrow.getTag();
				// getView stores the row position as an Integer on the arrow only in manage mode,
				// so this index picks the matching entry in adapter.locations; for example, the
				// third row gives 2.
				OfflineLocation location = activity.adapter.locations.get(itemIndex);

				PopupMenu popup = new PopupMenu(activity, view);
				// Inflate the menu from xml
				popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
				// set gravity for arrow on correct side
				popup.setGravity(Gravity.TOP | Gravity.RIGHT);
				popup.setOnMenuItemClickListener(new SavedLocationMenuListener(activity, location, adapter, itemIndex));
				popup.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saved_locations);
        listView = (ListView) findViewById(R.id.listSavedLocation);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        descriptionView = (TextView) findViewById(R.id.txtViewDesc);

		/* sets the title */
		setTitle(StringRes.ls_saved_locations);
		setHomeAsUp(true);
		setTitleColor();


		Intent intent = getIntent();
		// May be null; the adapter compares it to "manage" ignoring case, while the progress-bar
		// check below needs an exact match.
		mode = intent.getStringExtra("mode");
		HotspotSdk.checkInitialized();
		// checkInitialized runs first because apiClient is read right after it; the list is loaded
		// on the calling thread and the adapter keeps this same list, so later removals change it.
		List<OfflineLocation> list = HotspotSdk.apiClient.getSavedOfflineLocations();

		/* init adapter list */
		adapter = new LocationAdapter(getApplicationContext(), list, mode);
		descriptionView.setText(String.format(getString(StringRes.ls_saved_location_desc), HotspotSdk.partnerName));

		if (listView != null) {
			listView.setAdapter(adapter);
		}

		/* hide progress bar */
		if (mode != null && mode.equals("manage")) {
			if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
			}
		}


	}

	/**
	 * Deletes the stored row whose key matches the location, then removes the location from the
	 * adapter's list and redraws; if the database is null, nothing is deleted and the list is
	 * unchanged.
	 */
	public final void deleteLocation(OfflineLocation location, LocationAdapter adapter) {
		HotspotSdk.checkInitialized();
		HotspotFinder finder = HotspotSdk.apiClient;
		String key = location.key;
		AppDatabase database = finder.databaseHolder.database;
		boolean deleted = false;
		if (database != null) {
			// delete the stored row with this key
			OfflineLocationDao2 dao = (OfflineLocationDao2) database.LSOfflineLocationDao();
			SupportSQLiteStatement statement = dao.deleteStatement.acquire();
			dao.db.beginTransaction();
			try {
				// Parameter 1 is the key; a null key is bound as SQL NULL.
				if (key == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, key);
				}
				statement.executeUpdateDelete();
				dao.db.setTransactionSuccessful();
			} finally {
				// The transaction ends and the statement is released even if the update throws, so
				// the DAO's shared statement can be acquired again; deleted is set only after a
				// normal finish.
				dao.db.endTransaction();
				dao.deleteStatement.release(statement);
			}
			deleted = true;
		}
		// remove drops the first element equal to the location; if none matches, the list is left
		// as it was.
		if (deleted) {
			// remove from list
			adapter.locations.remove(location);
			// notify data set has changed
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the name dialog filled in with the location's current name, with a
	 * RenameLocationListener that holds the location and its list index; the first setInfo
	 * argument is null.
	 */
	public final void showDeleteDialog(OfflineLocation location, int index) {
		SaveLocationNameDialog renameDialog = new SaveLocationNameDialog();
		renameDialog.setActivity(this);
		RenameLocationListener renameListener = new RenameLocationListener(this,location, index);
		renameDialog.setDialogClickListener(renameListener);
		renameDialog.setInfo(null, location.name);
		renameDialog.show(this.getFragmentManager(), "SavedLocationsActivity");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Non-static inner adapter over the list from onCreate, so getView can call the activity's
	 * getApplicationContext and getString.
	 */
	public class LocationAdapter extends BaseAdapter {
		public Context context;
		public List<OfflineLocation> locations;
		public String mode;

		public LocationAdapter(Context context, List<OfflineLocation> locations, String mode) {
			this.locations = locations;
			this.context = context;
			this.mode = mode;
		}

		public SavedLocationsActivity getActivity() {
			return SavedLocationsActivity.this;
		}

		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int position) {
			return locations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its child views are cached in a
			// ViewHolder tag, while a reused row reads that holder back and does not call
			// findViewById again.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.saved_location_entry, null);
				holder = new ViewHolder();
				holder.iconLocationPin = (ImageView) convertView.findViewById(R.id.imagePindrop);
				holder.txtLocationName = (TextView) convertView.findViewById(R.id.txtViewLocationName);
				holder.iconRightArrow = (ImageView) convertView.findViewById(R.id.imageRightArrow);
				holder.txtDownloadStatut = (TextView) convertView.findViewById(R.id.textDownloadStatus);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			OfflineLocation location = locations.get(position);

			holder.iconLocationPin.setImageResource(R.drawable.pin_drop);
			holder.txtLocationName.setText(location.name);
			// The size line joins the ls_map_size label and MapUtils' text for the stored size
			// through "%s%s", with no separator.
			double size = location.size;
			String sizeString = MapUtils.getSizeText(getApplicationContext(), size);
			holder.txtDownloadStatut.setText(String.format("%s%s", getString(StringRes.ls_map_size), sizeString));/* R.string.ls_map_size */

			// In manage mode the arrow holds the row position for showPopupMenu and a click on the
			// row opens the popup; otherwise the arrow is hidden and no click listener is set
			// here.
			if ("manage".equalsIgnoreCase(mode)) {
				holder.iconRightArrow.setImageResource(R.drawable.right_arrow);
				holder.iconRightArrow.setTag(Integer.valueOf(position));
				convertView.setOnClickListener(new PopupOpenListener(this));
			} else {/* hide the right arrow */
				holder.iconRightArrow.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView iconLocationPin;
			public ImageView iconRightArrow;
			public TextView txtLocationName;
			public TextView txtDownloadStatut;
		}
	}
}
