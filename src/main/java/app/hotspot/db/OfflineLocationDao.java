package app.hotspot.db;

import app.model.OfflineLocation;

import java.util.List;

/**
 * Reads and writes the LSOfflineLocation table; OfflineLocationDao2 implements it.
 */
public interface OfflineLocationDao {

    List<OfflineLocation> loadLSOfflineLocations();

    void insertLSOfflineLocation(OfflineLocation location);
}
