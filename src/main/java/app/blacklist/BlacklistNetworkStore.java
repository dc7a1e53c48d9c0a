/*
 * Answers whether a network (ssid plus mac) is blacklisted for a given filter. It keeps an
 * in-memory cache in front of the query-side BlacklistDatabase. checkBlacklist tries the cache
 * with the exact mac key, then with the "any" key, and only then queries the database, caching
 * positive results only. A miss therefore reaches the database on every call. After each check,
 * garbageCollect drops entries that have not been accessed for over an hour, and it does so at
 * most once per hour.
 */
package app.blacklist;

import android.content.Context;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;

import java.util.Iterator;

public class BlacklistNetworkStore
{
    private static final String FILTER = "ManualNetworkLogin";
    public static String TAG="OM.BlacklistNetworkStore";
    public BlacklistCache cache = null;
    public long lastGarbageCollect;
    public static BlacklistNetworkStore instance;
    public static Context appContext;

    /**
     * Starting the purge clock here means the first purge can run no earlier than one hour after
     * the store is created.
     */
    public BlacklistNetworkStore() {
        lastGarbageCollect = System.currentTimeMillis();
        cache = new BlacklistCache();
    }

    public static synchronized BlacklistNetworkStore getInstance(Context context) {
		appContext = context;
        if (instance == null) {
            instance = new BlacklistNetworkStore();
        }
        return instance;
    }

    /**
     * Always throws, so cloning can never produce a second store with its own cache.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Cannot clone BlacklistNetworkStore object");
    }

    /**
     * The key has the form ssid:formattedMac:filterType and leaves out filterAction, so two
     * actions that share a filter also share cache entries. "any" is formatted the same way in
     * both the lookup and the store, so wildcard keys match.
     */
    public final String buildCacheKey(String ssid, String mac, String filterType) {
       String cacheKey = AppHelpers.concatFiveStrings(ssid, ":", ClientUtil.formatMacAddress(mac), ":", filterType);
       return cacheKey;
    }

    public final void garbageCollect() {
        long currentTime = System.currentTimeMillis();
        if (currentTime-lastGarbageCollect > 3600000) { // 1 hour
            lastGarbageCollect = currentTime;
            int garbageCollected = 0;
            // Removing through the iterator lets entries leave the map in the middle of the loop
            // without a ConcurrentModificationException.
            Iterator<BlacklistRecord> it = cache.values().iterator();
            while (it.hasNext()) {
                BlacklistRecord record = it.next();
                if (( currentTime - record.lastAccessed ) > 3600000) {
                    ++garbageCollected;
                    it.remove();
                }
            }
            Logger2.info(TAG, String.format( "garbageCollect purged %d record, %d remaining in cache", garbageCollected, cache.size() ));
        }
    }

    public final boolean checkBlacklist(String ssid, String mac, String filterAction, String filter) {
        boolean success = false;
        try {
            // A null or empty ssid returns false without touching the cache or the database.
            if (ssid != null && ssid.length() > 0 && cache != null) {
                synchronized (cache) {
                    // The mac is formatted once and then used for both the cache key and the
                    // database comparison, so stored macs must be in the same formatted form to
                    // match.
                    mac = ClientUtil.formatMacAddress(mac);
                    String cacheDbkey = buildCacheKey(ssid, mac, filter);
                    BlacklistRecord record = cache.get(cacheDbkey);
                    if (record == null) {
                        // Falls back to a wildcard entry cached earlier for this ssid and filter.
                        cacheDbkey = buildCacheKey(ssid, "any", filter);
                        record = cache.get(cacheDbkey);
                    }
                    if (record != null) {
                        record.lastAccessed = System.currentTimeMillis();
                        success = true;
                    } else {
                        BlacklistRecord blrecord = BlacklistDatabase.getInstance(appContext).select(ssid, mac, filterAction, filter);
                        if (blrecord != null) {
                            // A wildcard database row is cached under "any", so later calls for
                            // any mac on this ssid hit the cache. A mac-specific row is cached
                            // under the caller's mac.
                            String macRec = "any";
                            if (!StringUtils.isNullOrEmpty(blrecord.mac) && !blrecord.mac.equalsIgnoreCase("any")) {
                                macRec = mac;
                            }
                            cacheDbkey = buildCacheKey(ssid, macRec, filter);
                            BlacklistRecord newRecord = new BlacklistRecord(ssid, macRec);
                            cache.put(cacheDbkey, newRecord);
                            newRecord.lastAccessed = System.currentTimeMillis();
                            success = true;
                        }
                    }
                }
            }
            // Runs after every call that does not throw, whether or not a lookup happened.
            garbageCollect();
        } catch (Exception ex) {
            Logger2.error(TAG, "Exception:", ex.getMessage());
        }
        return success;
    }

    /**
     * Checks the "DoNotShowAsiPass" action under the "ManualNetworkLogin" filter.
     */
    public boolean isManualLoginNetwork(String ssid, String mac) {
        boolean success = checkBlacklist(ssid, mac, "DoNotShowAsiPass", FILTER);
        return success;
    }
}
