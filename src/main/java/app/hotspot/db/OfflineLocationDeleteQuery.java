package app.hotspot.db;

import c.t.r;
import c.t.u;

public class OfflineLocationDeleteQuery extends u {
    public OfflineLocationDeleteQuery(OfflineLocationDao2 offlineLocationDao2, r database) {
        super(database);
    }

    @Override
    public String createQuery() {
        // Binds only the key; SQLite treats Key and key as one column.
        return "DELETE FROM LSOfflineLocation WHERE Key= ?";
    }
}
