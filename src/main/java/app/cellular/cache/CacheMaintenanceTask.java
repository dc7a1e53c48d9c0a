/*
 * Removes expired cellular cache data when run: it takes the cache manager from the receiver's
 * component, has it delete expired unknown rows, empties the in-memory map, then deletes table
 * rows whose expiry_time has passed.
 */
package app.cellular.cache;

import android.database.sqlite.SQLiteDatabase;

import app.device.state.Logger2;

public class CacheMaintenanceTask implements Runnable {

    public final MaintenanceReceiver receiver;

    public CacheMaintenanceTask(MaintenanceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Logger2.info("OM.Themis.Db.CacheMaintenance", "Initiating cache maintenance...");
        CacheManager cacheManager = MaintenanceReceiver.getComponent(receiver).cache;
        cacheManager.deleteExpiredUnknownRows();

        CellularCacheManager cnCacheHelper = cacheManager.localCache;
        SQLiteDatabase db = cacheManager.getWritableDatabase();

        // Clearing drops unexpired entries too; getResponse refills them from the table on the
        // next lookup.
        cnCacheHelper.localCache.clear();
        long currentTime = System.currentTimeMillis();

        try {
            // Rows expiring exactly now count as expired, as in the in-memory check.
            String dbSelectClause = String.format("%s <=?", "expiry_time");
            int rowsDeleted = db.delete("cellular_networks_cache", dbSelectClause,
                    new String[] { Long.toString(currentTime) });
            Logger2.info("OM.Themis.Cellular.CNCacheManager", "Deleted expired rows, count = ", rowsDeleted);
        } catch (Exception e) {
            Logger2.error("OM.Themis.Cellular.CNCacheManager", "Could not delete expired data from cellular networks cache");
        }
    }
}
