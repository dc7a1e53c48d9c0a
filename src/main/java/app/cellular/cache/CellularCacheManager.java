package app.cellular.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cellular.CellularNetwork;
import cellular.CellularResponse;
import app.device.state.Logger2;

import java.util.LinkedHashMap;

/**
 * Caches CellularResponse JSON per network in the cellular_networks_cache table and mirrors it in
 * an in-memory map keyed by cacheKey.
 */
public class CellularCacheManager {
    /**
     * Public because CacheMaintenanceTask clears it directly.
     */
    public LinkedHashMap<String, CacheEntry> localCache;

    public CellularCacheManager() {
        localCache = new LinkedHashMap<>();
    }

    /**
     * Creates the cellular networks cache table if it doesn't exist.
     *
     * @param db The database in which the cellular networks cache table is to be created.
     */
    public void createTable(SQLiteDatabase db) {
        // id is the primary key, so there is at most one row per network; expiry_time holds epoch
        // milliseconds.
        String sql = "CREATE TABLE IF NOT EXISTS cellular_networks_cache(id TEXT PRIMARY KEY,response TEXT NOT NULL,expiry_time INTEGER NOT NULL)";
        db.execSQL(sql);
    }

    /**
     * Returns the locally cached response, or null if there is none or it has expired and expired entries are not
     * allowed.
     */
    public CellularResponse getResponseFromLocalCache(CellularNetwork cn, boolean expiredAllowed) {
        CacheEntry cacheEntry = localCache.get(cn.cacheKey);
        CellularResponse cResponse = null;
        if (cacheEntry != null) {
            cResponse = CellularResponse.parseJson(cacheEntry.apResponse);
        }

        // An entry expiring exactly now counts as expired, matching the maintenance delete's "<=".
        // When expired entries are allowed, a missing entry still returns null.
        if (!expiredAllowed && (cacheEntry == null || cacheEntry.expiryMillis <= System.currentTimeMillis())) {
            // Do not provide response which has expired.
            return null;
        }
        return cResponse;
    }

    public final void putInLocalCache(CellularNetwork cn, String apResponse, long expiryMillis) {
        CacheEntry cacheEntry = new CacheEntry(expiryMillis, apResponse);
        localCache.put(cn.cacheKey, cacheEntry);
    }

    /**
     * A null response is ignored. Example: added at 1,000,000 ms, the entry expires at 4,600,000
     * ms.
     */
    public synchronized void add(SQLiteDatabase db, CellularResponse cellularResponse) {
        if (cellularResponse == null) {
            return;
        }

        CellularNetwork cn = cellularResponse.cellularNetwork;
        String cnKey = cn.cacheKey;

        try {
            Logger2.debug("OM.Themis.Cellular.CNCacheManager", "Adding data for cellular network ", cnKey);
            String apJson = cellularResponse.toJsonString();
            // Entries expire after one hour.
            long negativeExpiry = System.currentTimeMillis() + 3600000L;
            // Remove any existing entry for this key first.
            deleteFromCache(db, cn);
            ContentValues values = new ContentValues();
            values.put("id", cnKey);
            values.put("response", apJson);
            values.put("expiry_time", negativeExpiry);
            // insert returns -1 instead of throwing; without the delete above, the primary key
            // would make it fail for a known network.
            long rowId = db.insert("cellular_networks_cache", null, values);
            // Put in local cache even if insertion into the db failed.
            putInLocalCache(cn, apJson, negativeExpiry);
            if (rowId == -1) {
                Logger2.info("OM.Themis.Cellular.CNCacheManager",
                        String.format("Failed to add %s data to cellular networks cache", cnKey));
            } else {
                Logger2.debug("OM.Themis.Cellular.CNCacheManager",
                        String.format("Added data for cellular %s => %s", cnKey, apJson));
            }
        } catch (Exception e) {
            // Any exception here leaves the map updated only if it came after putInLocalCache.
            Logger2.error("OM.Themis.Cellular.CNCacheManager", "Could not add %s data to networks cache ", cnKey);
        }
    }

    /**
     * Checks the map, then the table, then the map again. A table row is copied into the map even
     * when expired, so later calls allowing expired entries skip the query.
     */
    public synchronized CellularResponse getResponse(SQLiteDatabase db, CellularNetwork cn, boolean expiredAllowed) {
        // Don't query or update but get a quick snapshot of the local hash map.
        CellularResponse localRes = getResponseFromLocalCache(cn, expiredAllowed);
        if (localRes != null) {
            return localRes;
        }

        Cursor c = null;
        try {
            String cnKey = cn.cacheKey;
            String selectClause = String.format("%s = ?", "id");
            c = db.query("cellular_networks_cache", new String[] { "id", "response", "expiry_time" }, selectClause,
                    new String[] { cnKey }, null, null, null);
            while (c.moveToNext()) {
                c.getString(0);
                String apResponse = c.getString(1);
                long expiryTime = c.getLong(2);
                // Add DB data to the local cache.
                putInLocalCache(cn, apResponse, expiryTime);
            }
        } catch (Exception e) {
            Logger2.error("OM.Themis.Cellular.CNCacheManager", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Applies the same expiry rule to a row just loaded from the table.
        CellularResponse cellularResponse = getResponseFromLocalCache(cn, expiredAllowed);
        if (null != cellularResponse) {
            Logger2.info("OM.Themis.Cellular.CNCacheManager", String.format("Cached response for cellular network %s => %s",
                    cn.cacheKey, cellularResponse.toJsonString()));
        }
        return cellularResponse;
    }

    public final synchronized void deleteFromCache(SQLiteDatabase db, CellularNetwork cn) {
        String cnKey = cn.cacheKey;
        try {
            String dbSelectClause = String.format("%s =?", "id");
            db.delete("cellular_networks_cache", dbSelectClause, new String[] { cnKey });
        } catch (Exception e) {
            Logger2.error("OM.Themis.Cellular.CNCacheManager", "Could not delete data from cellular networks cache id = ",
                    cnKey);
        } // Remove from the local cache even if the db delete failed.
        localCache.remove(cnKey);
    }
}
