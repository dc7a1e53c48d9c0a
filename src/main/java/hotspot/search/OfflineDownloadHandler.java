/*
 * Saves the hotspots inside a map box for offline use, on its own HandlerThread. run rejects the
 * box when 25 locations are already stored or the same center is already saved, fills in a name by
 * reverse geocoding if none was given, prepares the OfflineLocation record, and starts a bound
 * search with this handler as the listener. onHotspotResponse then stores the record with its
 * hotspots or reports failure. Each outcome reaches the callback as a numeric status posted to the
 * activity's UI thread.
 */
package hotspot.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.HandlerThread;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotResponse;
import app.hotspot.HotspotResponseListener;
import app.hotspot.HotspotSdk;
import app.hotspot.OfflineDownloadCallback;
import app.model.OfflineLocation;
import hotspot.search.model.HotspotSearchStatus;
import app.location.SaveResultTask;
import app.util.AppHelpers;
import com.bramevel.hotspotfinder.AppDatabase;
import com.bramevel.ui.activity.MapsActivity;
import lib.core.util.misc.HotspotSearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfflineDownloadHandler extends HandlerThread implements HotspotResponseListener {

    public final Context context;
    public final AppDatabase database;
    public final double southLatitude;
    public final double westLongitude;
    public final double northLatitude;
    public final double eastLongitude;
    public final OfflineDownloadCallback callback;
    public String locationName;
    /**
     * Built in run before the search starts; onHotspotResponse reads its key and fills its size,
     * so run must finish that step first.
     */
    public OfflineLocation result;

    public OfflineDownloadHandler(Context context, double southLatitude, double westLongitude, double northLatitude, double eastLongitude, String locationName, OfflineDownloadCallback callback, AppDatabase database) {

        super("LS.OfflineDownloadHandler");
        this.context = context;
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
        this.northLatitude = northLatitude;
        this.eastLongitude = eastLongitude;
        this.locationName = locationName;
        this.callback = callback;
        this.database = database;

    }

    @Override
    public void run() {

        // first check for any repeats.

        if (database != null) {

            List<OfflineLocation> items = database.LSOfflineLocationDao().loadLSOfflineLocations();

            // At 25 or more stored locations nothing is downloaded: the callback gets 114 and run
            // ends.
            if (items.size() >= 25) {

                notifyCallback(114, null);
                return;

            }

            for (OfflineLocation item : items) {

                // A box whose center gives the same key as a stored location, e.g. corners
                // 40.0/41.0 and -74.0/-73.0 giving 40.5:-73.5, is reported with 110 and that
                // stored item.
                if (item.key.equals(Double.toString(centerLatitude()) + ":" + Double.toString(centerLongitude()))) {

                    notifyCallback(110, item);
                    return;

                }

            }

        }

        if (HotspotSearchUtils.isNullOrEmpty(locationName)) {

            // set the name based on lat/lon (reverse-geocode)

            android.location.Geocoder geocoder = new Geocoder(context);

            // Without a geocoder backend the name stays as given, empty or null.
            if (Geocoder.isPresent()) {

                List<Address> addresses = null;

                try {

                    // Asks for at most one address at the box center; an IOException leaves
                    // addresses null, which leads to 102.
                    addresses = geocoder.getFromLocation(centerLatitude(), centerLongitude(), 1);

                } catch (IOException ioe) {

                    Object[] logParams = new Object[1];
                    logParams[0] = ioe.getMessage();

                }

                if (addresses != null && addresses.size() > 0) {

                    Address address = addresses.get(0);
                    String city = address.getLocality();
                    String sublocality = address.getSubLocality();

                    String localityUsed;

                    // The name becomes "sublocality, city" when both are non-empty, else the
                    // sublocality, else the city, which may itself be null.
                    if (sublocality != null && sublocality.length() > 0) {

                        localityUsed = sublocality;

                        if (city != null && city.length() > 0) {

                            localityUsed = AppHelpers.concatThreeStrings(sublocality, ", ", city);

                        }

                    } else {

                        localityUsed = city;

                    }

                    this.locationName = localityUsed;

                } else {

                    notifyCallback(102, null);

                }

            }

        }

        this.result = new OfflineLocation();
        result.centerLat = centerLatitude();
        result.centerLong = centerLongitude();
        result.name = locationName;

        // Maximum search radius, in miles
        result.radius = 30;

        // Unique location that is used to identify the record
        result.key = Double.toString(centerLatitude()) + ":" + Double.toString(centerLongitude());

        // The key uses the same format as the duplicate check above, so a box center already saved
        // produces the same key.
        result.spanLat = 0.0;
        result.spanLong = 0.0;

        // 111 is sent before the search starts; 112 or 113 follows from onHotspotResponse.
        notifyCallback(111, null);

        // search for hotspots within the bounds

        HotspotSdk.checkInitialized();
        // Capped at 5000 results; this handler receives every status the finder reports for the
        // search.
        HotspotSdk.apiClient.initiateBoundSearch(southLatitude, westLongitude, northLatitude, eastLongitude, this, 5000);

    }

    @Override
    public void onHotspotResponse(HotspotSearchStatus status, HotspotResponse response, int errorCode) {

        // Statuses other than success and failure, such as LOCATION_FOUND, return without
        // notifying; a success with a missing, non-HOTSPOT or empty result falls through to 113
        // like a failure.
        if (status == HotspotSearchStatus.HOTSPOT_SEARCH_SUCCESS) {

            if (response != null) {

                HotspotResponse.ResponseType responseType = response.getResponseType();

                if (responseType == HotspotResponse.ResponseType.HOTSPOT) {

                    List<Hotspot2> hotspots = response.getHotspots();

                    int nHotspot = hotspots.size();

                    if (nHotspot > 0) {

                        // size grows with the hotspot count, e.g. 1000 hotspots give 0.34.
                        result.size = ((double) (nHotspot)) * 0.00034;

                        // save the resulting bunch
                        List<app.model.Hotspot2> dbHotspots = new ArrayList<app.model.Hotspot2>();

                        for (Hotspot2 hotspot : hotspots) {

                            // Each stored hotspot is tagged with result.key, which links it to
                            // this offline location.
                            app.model.Hotspot2 localHotspot = new app.model.Hotspot2(hotspot, result.key);
                            dbHotspots.add(localHotspot);

                        }

                        if (database != null) {

                            // access the database to save offline location and hotspots.
                            database.LSOfflineLocationDao().insertLSOfflineLocation(result);
                            database.LSHotspotDao().insertAll(dbHotspots);

                        }

                        notifyCallback(112, result);

                        return;

                    }

                }

            }

        } else if (status != HotspotSearchStatus.HOTSPOT_SEARCH_FAILED) {

            return;

        }

        // no hotspots found or search failed
        notifyCallback(113, null);

    }

    public final double centerLatitude() {
        return (this.northLatitude + this.southLatitude) / 2;
    }

    public final double centerLongitude() {
        return (this.eastLongitude + this.westLongitude) / 2;
    }

    /**
     * callback must be a MapsActivity.QueryCallback, or the cast throws; when the activity
     * reference yields null, the status is dropped.
     */
    public final void notifyCallback(int status, OfflineLocation location) {

        if (callback != null) {

            MapsActivity.QueryCallback queryCallback = (MapsActivity.QueryCallback) callback;
            MapsActivity mapsActivity = queryCallback.activityRef.get();
            if (mapsActivity != null) {
                mapsActivity.runOnUiThread(new SaveResultTask(queryCallback, status, location, mapsActivity));
            }

        }

    }

}
