/*
 * Handles the result of the save-location name dialog: OK asks the hotspot client to download
 * offline locations for the map's visible region under the entered name, reporting to a
 * QueryCallback.
 */
package app.location;

import com.google.android.gms.maps.model.LatLngBounds;
import com.bramevel.ui.activity.MapsActivity;

import app.hotspot.HotspotSdk;
import hotspot.search.HotspotFinder;

public class MapsOfflineCallback implements SaveLocationNameDialog.OnNameDialogResultListener {
    public final MapsActivity activity;

    public MapsOfflineCallback(MapsActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onCancelClick() {
        return false;
    }

    @Override
    public boolean onClickOk(String name) {
        LatLngBounds bounds = MapsActivity.getMap(activity).getProjection().getVisibleRegion().latLngBounds;
        HotspotSdk.checkInitialized();
        HotspotFinder client = HotspotSdk.apiClient;
        // Bounds are passed north-east latitude and longitude first, then south-west.
        client.downloadOfflineLocations(bounds.northeast.latitude,  bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude,
                name, new MapsActivity.QueryCallback(activity, name));
        return true;
    }
}
