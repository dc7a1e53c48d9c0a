/*
 * Holds fixed parameters for a nearby search against the local database; OfflineSearchHandler
 * reads the coordinates and radius directly and reads the filter, category and limit through the
 * getters.
 */
package hotspot.search;

import hotspot.search.model.HotspotCategory;
import hotspot.search.model.LocationFilter;

public class NearbyOfflineQuery extends OfflineQuery {
    public final double latitude;
    public final double longitude;
    public final int radius;
    public final HotspotCategory category;
    public final LocationFilter filter;
    public final int limit;

    /**
     * Filter comes before category here, the reverse of the field order; a limit of 0 makes the
     * handler use 200.
     */
    public NearbyOfflineQuery(double latitude, double longitude, int radius, LocationFilter filter, HotspotCategory category, int limit) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.filter = filter;
        this.category = category;
        this.limit = limit;
    }


    public LocationFilter getFilter() {
        return filter;
    }

    public HotspotCategory getCategory() {
        return category;
    }

    public int getLimit() {
        return limit;
    }
}
