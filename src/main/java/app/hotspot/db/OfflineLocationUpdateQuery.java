package app.hotspot.db;

import c.t.r;
import c.t.u;

public class OfflineLocationUpdateQuery extends u {
    public OfflineLocationUpdateQuery(OfflineLocationDao2 offlineLocationDao2, r database) {
        super(database);
    }

    @Override
    public String createQuery() {
        // First placeholder is the new name, second the key to match.
        return "UPDATE LSOfflineLocation SET name = ? WHERE Key = ?";
    }
}
