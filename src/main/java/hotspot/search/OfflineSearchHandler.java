/*
 * Answers an offline query from the local database on its own HandlerThread. run picks the DAO
 * call by query type and converts each stored hotspot to an app Hotspot2, and deliverResults hands
 * the list to the listener as OFFLINE_SEARCH_SUCCESS. A null database or query yields an empty
 * success, while an unrecognized query type ends run with no answer at all.
 */
package hotspot.search;

import android.graphics.PointF;
import android.os.HandlerThread;

import app.hotspot.Hotspot2;
import app.hotspot.HotspotResponse;
import app.hotspot.HotspotResponseListener;
import hotspot.search.model.HotspotCategory;
import hotspot.search.model.HotspotSearchStatus;
import hotspot.search.model.LocationFilter;
import app.util.AppHelpers;
import com.bramevel.hotspotfinder.AppDatabase;
import lib.core.util.misc.HotspotSearchUtils;

import java.util.ArrayList;
import java.util.List;

public class OfflineSearchHandler extends HandlerThread {
    public final AppDatabase database;
    public final OfflineQuery query;
    public final HotspotResponseListener listener;

    public OfflineSearchHandler(OfflineQuery offlineQuery, HotspotResponseListener listener, AppDatabase database) {
        super("OfflineSearchHandler");
        this.query = offlineQuery;
        this.listener = listener;
        this.database = database;
    }

    @Override
    public void run() {
        List<Hotspot2> resultList = new ArrayList<Hotspot2>();

        if (database != null && query != null) {
            if (query instanceof OfflineTextQuery) {

                String searchText = ((OfflineTextQuery) query).searchText;

                // access the database to get the info
                List<app.model.Hotspot2> dbHotspots = database.LSHotspotDao().getSelectOfflineLSHotSpots(AppHelpers.concatThreeStrings("%", searchText, "%"));

                if (dbHotspots.size() > 0) {

                    for (app.model.Hotspot2 hotspot : dbHotspots) {

                        Hotspot2 loopHotspot = new Hotspot2(hotspot);
                        resultList.add(loopHotspot);

                    }

                    resultList = new ArrayList<Hotspot2>(resultList);

                }
            } else if (query instanceof NearbyOfflineQuery) {
                NearbyOfflineQuery nearbyQuery = (NearbyOfflineQuery) query;
                double latitude = nearbyQuery.latitude;
                double longitude = nearbyQuery.longitude;
                int radius = nearbyQuery.radius;
                // A radius <= 0 or >= 30 falls back to 30
                radius = (radius <= 0 || radius >= 30) ? 30 : radius;

                // Latitude goes in x and longitude in y, narrowed to float.
                PointF center = new PointF();
                center.x = (float) latitude;
                center.y = (float) longitude;

                // The radius is multiplied by 1000 before offsetPoint, e.g. 10 becomes 10000 and
                // the fallback 30 becomes 30000.
                radius = radius * 1000;

                PointF p0 = HotspotSearchUtils.offsetPoint(center, radius, 0.0);
                PointF p1 = HotspotSearchUtils.offsetPoint(center, radius, 90.0);
                PointF p2 = HotspotSearchUtils.offsetPoint(center, radius, 180.0);
                PointF p3 = HotspotSearchUtils.offsetPoint(center, radius, 270.0);

                // The x values of the 0 and 180 results bound latitude, and the y values of the 90
                // and 270 results bound longitude.
                double maxLat = p0.x;
                double minLat = p2.x;
                double maxLon = p1.y;
                double minLon = p3.y;

                // % is the default when no filter or category is given; otherwise their toString
                // text is passed instead.
                String siteType = "%";
                String mediaType = "%";

                if (nearbyQuery.getFilter() != null) {
                    LocationFilter filter = nearbyQuery.getFilter();
                    siteType = filter.toString();
                }

                if (nearbyQuery.getCategory() != null) {
                    HotspotCategory category = nearbyQuery.getCategory();
                    mediaType = category.toString();
                }

                // Only 0 is replaced with 200; other values, negative ones included, go to the DAO
                // unchanged.
                int localLimit = nearbyQuery.getLimit() != 0 ? nearbyQuery.getLimit() : 200;

                // The argument order is maxLat, minLon, minLat, maxLon, then siteType, mediaType
                // and the limit.
                List<app.model.Hotspot2> dbHotspots = database.LSHotspotDao().getNearbyHotspots(maxLat, minLon, minLat, maxLon, siteType, mediaType, localLimit);

                resultList = new ArrayList<Hotspot2>();

                for (app.model.Hotspot2 hotspot : dbHotspots) {

                    Hotspot2 loopHotspot = new Hotspot2(hotspot);
                    resultList.add(loopHotspot);

                }

            } else {
                // An unknown OfflineQuery subtype returns here, so the listener is never called.
                return;
            }
        }

        deliverResults(resultList);
    }

    /**
     * Does nothing without a listener; an empty list still sends a response holding a zero-length
     * array.
     */
    public final void deliverResults(List<Hotspot2> resultList) {
        if (listener != null) {
            HotspotResponse response = new HotspotResponse();
            response.hotspots = resultList.toArray(new Hotspot2[resultList.size()]);
            listener.onHotspotResponse(HotspotSearchStatus.OFFLINE_SEARCH_SUCCESS, response, 0);
        }
    }
}
