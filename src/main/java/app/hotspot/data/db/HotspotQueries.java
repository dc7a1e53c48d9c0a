package app.hotspot.data.db;

import app.model.Hotspot2;

import java.util.List;

/**
 * Queries and writes on the LSHotspot table; HotspotDao implements them.
 */
public interface HotspotQueries {

    List<Hotspot2> getNearbyHotspots(double maxLat, double minLong, double minLat, double maxLong, String siteType, String modality, int limit);

    List<Hotspot2> getSelectOfflineLSHotSpots(String mapName);

    void insertAll(List<Hotspot2> hotspots);
}
