/*
 * Caches per-access-point responses in memory and in a SQLite database with two tables,
 * networks_cache and probe_cache, plus a cellular table kept by localCache. Lookups check the
 * in-memory map first and fall back to a database query that refills the map. The stored JSON is
 * then parsed into a ThemisApResponse. Writes go to both layers, and updates or deletes drop the
 * matching map entry so the next read reloads from disk. The constructor subscribes to cellular
 * find responses and schedules a daily maintenance alarm, and uninitialize undoes both. The memory
 * map and the networks_cache table share one key, built by createId from the SSID and the
 * lowercased MAC.
 */
package app.cellular.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;

import app.events.EventCenter;
import app.receiver.EventListener;
import app.network.OmNetwork;
import themis.NetworkResponse;
import themis.QoeMetrics;
import themis.ThemisApResponse;
import themis.ThemisHandler;
import cellular.CellularNetwork;
import cellular.CellularResponse;
import app.cellular.policy.UsePolicy;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager extends SQLiteOpenHelper
{
    /**
     * Maps createId keys to responses with absolute expiry times. Entries are never evicted one by
     * one: putInMemory clears the whole map, and each update or delete of a row removes that row's
     * key.
     */
    public LinkedHashMap<String, CacheEntry> memoryCache = new LinkedHashMap<>();
    /**
     * add() stores these as text in eval_res through toString, so renaming a constant changes the
     * values written to and compared in the table.
     */
    private static enum EvalResult {yes_ipass, ipass_unknown, false_positive};

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "themis_db";

    private static final String TABLE_NAME = "networks_cache";
    private static final String PROBE_TABLE = "probe_cache";
    private static final String COL_ID = "id";
    private static final String COL_MAC = "mac";
    private static final String COL_SSID = "ssid";
    private static final String COL_AP_RESPONSE = "ap_response";
    private static final String COL_EXPIRY_TIME = "expiry_time";
    private static final String COL_EVAL_RES = "eval_res";
    private static final String COL_TTL = "ttl";
    private static final String COL_PROBE_KEY = "key";

    public ThemisResponseListener eventListener;

    public PendingIntent alarmIntent;
    public AlarmManager alarmManager;
    public MaintenanceReceiver receiver;
    public Context context;
    public ThemisHandler config;
    /**
     * Owns the cellular table. SQLiteOpenHelper opens the database lazily, so this is assigned
     * before onCreate or onUpgrade can run and call into it.
     */
    public final CellularCacheManager localCache;
    // Time at which the in-memory cache was last cleared
    public long lastClearedAt = System.currentTimeMillis();

    public CacheManager(Context context, ThemisHandler config)
    {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        this.config = config;
        // The receiver is registered with LocalBroadcastManager for cache_maintenance_action. The
        // alarm intent below carries the same action and names MaintenanceReceiver as its target
        // class.
        this.receiver = new MaintenanceReceiver(this.config);
        IntentFilter intentFilter = new IntentFilter("cache_maintenance_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        
        Intent intent = new Intent(context, MaintenanceReceiver.class);
        intent.setAction("cache_maintenance_action");
        this.alarmIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_IMMUTABLE);

        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first removes any alarm already scheduled with an equal intent before the new
        // one is set.
        this.alarmManager.cancel(this.alarmIntent);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, 300000); // leave 5 mins
        // The first firing is five minutes from now, then once a day. RTC alarms do not wake a
        // sleeping device, so a firing can be delayed until the device wakes.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                this.alarmIntent);

        localCache = new CellularCacheManager();
        eventListener = new ThemisResponseListener();
        // EventCenter routes find-CN responses to addResponse through this listener until
        // uninitialize unsubscribes it.
        EventCenter.getInstance().subscribe(OMThemisFindCNResponseEvent.class, eventListener);
    }

    /**
     * Stores an entry under cacheId. expiry must be an absolute time in milliseconds, because
     * parseCachedResponse compares it with the current time.
     */
    public final void putInMemory(String cacheId, String response, long expiry) 
    {
        // The whole map is dropped, not trimmed, once it holds more than 200 entries or two hours
        // have passed since the last clear. For example, with 201 entries the next call empties it
        // and leaves only the new entry.
        if(memoryCache.values().size() > 200 || System.currentTimeMillis() - lastClearedAt > 2 * 3600 * 1000)
        {
            lastClearedAt = System.currentTimeMillis();
            memoryCache.clear();
        }

        CacheEntry newCacheEntry = new CacheEntry(expiry, response);
        memoryCache.put(cacheId, newCacheEntry);
    }

    /**
     * Writes one row per MAC in apResponse.capabilities, all sharing the same response JSON,
     * expiry and eval result, and mirrors each row into memory.
     */
    public synchronized void add(WiFiNetwork wifiNetwork, ThemisApResponse apResponse)
    {
        Logger2.d("OM.Themis.Db.CacheManager", "Adding data for network ", wifiNetwork.ssid);
        
        try 
        {
            SQLiteDatabase db = getWritableDatabase();

            // 1 hour for false positives, 4 hours otherwise
            long td = wifiNetwork.falsePositive ? 3600000L : 14400000L;
            // An empty Themis networks response wins over the false-positive flag: such a network
            // is ipass_unknown even when falsePositive is set.
            EvalResult evalResult = wifiNetwork.hasEmptyThemisNetworksResponse() ? EvalResult.ipass_unknown: (wifiNetwork.falsePositive ? EvalResult.false_positive : EvalResult.yes_ipass);
            // For example, a network that is not a false positive, added at time T, expires at T +
            // 14,400,000 ms. td is also stored as ttl, which lets
            // upgradeSuccessfullyConnectedNetwork recognise the four-hour rows.
            long expiry =  System.currentTimeMillis() + td;
            String ssid = apResponse.label;
            String apResponseString = apResponse.getJsonString();            
            for (String mac : apResponse.capabilities) 
            {
                String id = createId(ssid, mac);
                // The existing row for this id is removed first, because id is the primary key and
                // a second insert with it would fail.
                delete(ssid, mac);

                ContentValues cv = new ContentValues();                
                cv.put(COL_ID, id);
                cv.put(COL_MAC, mac.toLowerCase());
                cv.put(COL_SSID, ssid);
                cv.put(COL_AP_RESPONSE, apResponseString);
                cv.put(COL_EXPIRY_TIME, expiry);
                cv.put(COL_EVAL_RES, evalResult.toString());
                cv.put(COL_TTL, td);

                long res = db.insert(TABLE_NAME, null, cv);
                putInMemory(id, apResponseString, expiry);

                // insert reports failure by returning -1 rather than throwing, so the result is
                // checked here.
                if(res == -1)
                    Logger2.i("OM.Themis.Db.CacheManager", String.format("Failed to add %s-%s data to networks cache", ssid, mac));
                else
                    Logger2.d("OM.Themis.Db.CacheManager", String.format("Added %s-%s data to networks cache", ssid, mac));
            }
        }
        catch(Exception e) 
        {
            Logger2.e("OM.Themis.Db.CacheManager", "Could not add ssid-bssid data to networks cache ", wifiNetwork.ssid, wifiNetwork.bssid);
        }
    }

    /**
     * Adds the response to the cellular table, but only while the policy state is "use".
     * @param apResponse
     */
    public synchronized void addResponse(CellularResponse apResponse)
    {
        try
        {
            if (config.kronosState != UsePolicy.use)
            {
                return;
            }
            localCache.add(getWritableDatabase(), apResponse);
        }
        catch (Exception ex)
        {
            // No exception should be propagated to outside
            Logger2.i("OM.Themis.Db.CacheManager",  ex.getMessage());
        }
    }

    /**
     * Builds one response for the whole scan, and every network in range must have a cached entry
     * or the result is null. The first hit becomes the base object, and each network's lowercased
     * BSSID is appended to its capabilities.
     */
    public synchronized ThemisApResponse getResponse(OmNetwork omNetwork, boolean checkellingSsid)
    {
        if (null == omNetwork)
            return null;
            
        List<WiFiNetwork> networksInRange = omNetwork.getWifiNetworks();
        ThemisApResponse apResponse = null;
        for (WiFiNetwork wifiNetwork : networksInRange) {
            ThemisApResponse apResponseFromDb = loadResponse(wifiNetwork, checkellingSsid);
            if (apResponseFromDb != null) {
                if (apResponse == null)
                    apResponse = apResponseFromDb;

                apResponse.capabilities.add(wifiNetwork.bssidPlain.toLowerCase());
                // -181.0 lies outside any valid coordinate and is treated as unset, so it is
                // filled from the current hit's coordinates.
                if (apResponse.latitude == -181.0)
                    apResponse.latitude = apResponseFromDb.latitude;
                if (apResponse.longitude == -181.0)
                {
                    apResponse.longitude = apResponseFromDb.longitude;
                }
            } else {
                // A single miss abandons the partial result, even when earlier networks were
                // found.
                return null;
            }
        }
        if (apResponse != null )
        {
            Logger2.i("OM.Themis.Db.CacheManager",
                         String.format("Cached response for %s => %s", apResponse.toString(), apResponse.getJsonString()));
        }
        return apResponse;
    }

    /**
     * Checks memory first. On a miss it loads every matching row from networks_cache into memory
     * and parses again, so the second parse sees the freshly loaded entries, including expired
     * ones that parseCachedResponse may then reject.
     */
    public final synchronized ThemisApResponse loadResponse(WiFiNetwork wifiNetwork, boolean checkellingSsid) {
        
        ThemisApResponse apResponse = parseCachedResponse(wifiNetwork, checkellingSsid);
        if(apResponse != null)            
            return apResponse;

        Cursor c = null;
        try 
        {
            SQLiteDatabase db = getReadableDatabase();            
            // Matches the lowercased bssidPlain against the mac column, which add() stores lowercased.
            String selection = String.format("%s = ? and %s = ?", COL_SSID, COL_MAC);
            String[] selectionArgs = {wifiNetwork.ssid, wifiNetwork.bssidPlain.toLowerCase()};
            String[] projection = {COL_ID, COL_AP_RESPONSE, COL_EXPIRY_TIME};

            c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            while (c.moveToNext()) {
                String id = c.getString(0);
                String response = c.getString(1);
                long expiryTime = c.getLong(2);
                // The row's stored id becomes the key, which matches the key parseCachedResponse
                // builds because both come from createId.
                putInMemory(id, response, expiryTime);
            }
        } 
        catch (Exception e) 
        {
            Logger2.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        finally 
        {
            if(c != null)
                c.close();
        }

        return parseCachedResponse(wifiNetwork, checkellingSsid);
    }

    /**
     * Turns the in-memory entry for this network into a response tagged as a CACHE probe. It never
     * reads the database.
     */
    public final ThemisApResponse parseCachedResponse(WiFiNetwork wifiNetwork, boolean checkellingSsid) 
    {
        ThemisApResponse themisResponse = null;
        
        String id = createId(wifiNetwork.ssid, wifiNetwork.bssidPlain);
        CacheEntry cacheEntry = memoryCache.get(id);
        if(cacheEntry != null) 
        {
            String responseJsonObjectString = cacheEntry.apResponse;

            try 
            {
                JSONObject jsonObject = new JSONObject(responseJsonObjectString);
                themisResponse = new ThemisApResponse(ThemisApResponse.ProbeType.CACHE);
                // A missing or null mss becomes -128.
                if(!jsonObject.isNull("mss"))
                    themisResponse.maxSegmentSize = jsonObject.getInt("mss");
                else
                    themisResponse.maxSegmentSize = -128;

                // as is required: a missing key throws JSONException, and the whole result becomes
                // null.
                String apListJsonArrayString = jsonObject.getString("as");
                List<NetworkResponse> networks = NetworkResponse.parseJson(apListJsonArrayString);
                themisResponse.networks.addAll(networks);

                // Parse QoE metrics if present
                if (!jsonObject.isNull("qoe"))
                {
                    String qoeString = jsonObject.getString("qoe");
                    QoeMetrics metric = null;
                    // A malformed qoe value only leaves qoeMetrics null, and the rest of the
                    // response is still returned.
                    if (!StringUtils.isNullOrEmpty(qoeString))
                    {
                        try
                        {
                            metric = QoeMetrics.loadJsonObject(new JSONObject(qoeString));
                        }
                        catch (Exception e)
                        {
                            Logger2.e("OM.QoE", "Exception occurred : ", e);
                        }
                    }
                    themisResponse.qoeMetrics = metric;
                }

                // Without ks, the response defaults to the use policy.
                if (!jsonObject.isNull("ks"))
                    themisResponse.kronosState = UsePolicy.valueOf(jsonObject.getString("ks"));
                else
                    themisResponse.kronosState = UsePolicy.use;

                if (!jsonObject.isNull("pr"))
                    themisResponse.profileRestricted = jsonObject.getInt("pr");

                if (!jsonObject.isNull("mob"))
                    themisResponse.mobile = jsonObject.getBoolean("mob");

                if (!jsonObject.isNull("lat"))
                    themisResponse.latitude = jsonObject.getDouble("lat");

                if (!jsonObject.isNull("lng"))
                    themisResponse.longitude = jsonObject.getDouble("lng");
            }
            catch (JSONException jsonException) 
            {
                Logger2.e("OM.ThemisAPResponse", "Exception occurred ", jsonException);
                themisResponse = null;
            }

            if (themisResponse == null) 
            {
                // A JSON failure returns null at once, whatever checkellingSsid says.
                return themisResponse;
            }

            themisResponse.label = wifiNetwork.ssid;
        }

        // With checkellingSsid set, an entry is returned even after it has expired. Otherwise an
        // entry whose expiryMillis is 1,000 ms in the past gives null, and so does a missing
        // entry.
        return (!checkellingSsid && (cacheEntry == null || cacheEntry.expiryMillis <= System.currentTimeMillis())) ? null : themisResponse;
    }

    /**
     * Resets expiry to now plus ttl for each ssid/MAC pair, after stripBssid has normalised the
     * address. It then drops the memory entry so the next read picks up the new expiry.
     */
    public final int updateTtl(String ssid, List<String> macAdresseStrings, long ttl)
    {
        long expiryTime = System.currentTimeMillis() + ttl;
        // Rows whose ttl already equals the new value do not match, so their expiry stays as it
        // was.
        String ttlCheck = String.format("%s =? and %s != ?", COL_ID, COL_TTL);
        int count = 0;

        try 
        {
            SQLiteDatabase db = getWritableDatabase();

            if (macAdresseStrings != null) 
            {
                for (String macAddress : macAdresseStrings)
                {
                    String id = createId(ssid, StringUtils.stripBssid(macAddress));
                    ContentValues cv = new ContentValues();
                    cv.put(COL_EXPIRY_TIME, expiryTime);
                    cv.put(COL_TTL, ttl);
                    count = db.update(TABLE_NAME, cv, ttlCheck, new String[] { id, String.valueOf(ttl) });
                    Logger2.d("OM.Themis.Db.CacheManager", "Updated " + count + " TTL rows for " + id);
                    if(count > 0)
                        memoryCache.remove(id);
                }
            }
        }
        catch(Exception e) {
            Logger2.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        // count holds the result of the last update in the loop, not a total across all MACs.
        return count;
    }

    /**
     * Records each label/MAC pair of the response in probe_cache with a one-day expiry, replacing
     * any earlier row for the same key.
     */
    public synchronized void addProbeResponse(ThemisApResponse themisResponse) 
    {
        // Probe entries are kept for one day
        long expiryTime = System.currentTimeMillis() + 86400000L;
        SQLiteDatabase db = null;
        try 
        {
            db = getWritableDatabase();
            for (String macAddress : themisResponse.capabilities) 
            {
                String combo = createId(themisResponse.label, macAddress);
                ContentValues cv = new ContentValues();
                cv.put(COL_PROBE_KEY, combo);
                cv.put(COL_EXPIRY_TIME, expiryTime);
                // Deleting before inserting keeps one row per key, because key is the primary key.
                int count = db.delete(PROBE_TABLE, String.format("%s =?", COL_PROBE_KEY), new String[] { combo });
                Logger2.v("OM.Themis.Db.CacheManager", "Deleted " + count + " from " + PROBE_TABLE);
                long res = db.insert(PROBE_TABLE, null, cv);
                if(res == -1)
                    Logger2.e("OM.Themis.Db.CacheManager", "Could not insert row for ", themisResponse.toString());
            }
        }
        catch(Exception e) 
        {
            Logger2.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        finally 
        {
            if(db != null)
                db.close();
        }
    }

    /**
     * Only the MAC is lowercased and the SSID keeps its case. For example, ssid Cafe with MAC AB12
     * gives Cafe-ab12, while CAFE with the same MAC gives a different key.
     */
    public String createId(String ssid, String macAddress) 
    {
        return String.format("%s-%s", ssid, macAddress.toLowerCase());
    }

    /**
     * Removes both the row and the memory entry. The memory entry is dropped even when the
     * database call throws.
     */
    public synchronized void delete(String ssid, String macAddress) 
    {
        String id = createId(ssid, macAddress);
        try 
        {
            SQLiteDatabase db = getWritableDatabase();            
            db.delete(TABLE_NAME, String.format("%s =?", COL_ID), new String[] { id });
        } 
        catch (Exception e) 
        {
            Logger2.e("OM.Themis.Db.CacheManager", "Could not delete ssid-bssid combo data from networks cache ", ssid, macAddress);
        }
        memoryCache.remove(id);
    }

    public synchronized void deleteAll() 
    {
        try {
            SQLiteDatabase db = getWritableDatabase();            
            Logger2.i("OM.Themis.Db.CacheManager",
                         "Deleted ", TABLE_NAME, " all rows, count = ", db.delete(TABLE_NAME, "1", null));
            Logger2.i("OM.Themis.Db.CacheManager",
                        "Deleted ", PROBE_TABLE, " all rows, count = ", db.delete(PROBE_TABLE, "1", null));
            memoryCache.clear();
        } 
        catch (Exception e)
        {
            Logger2.e("OM.Themis.Db.CacheManager", "Exception = ", e);
        }
    }

    /**
     * Removes probe rows whose expiry time is now or earlier.
     */
    public synchronized void deleteExpiredProbeRows()
    {
        SQLiteDatabase db = null;        
        try 
        {
            db = getWritableDatabase();            
            db.delete(PROBE_TABLE, String.format("%s <=?", COL_EXPIRY_TIME), new String[] { Long.toString(System.currentTimeMillis()) });
        } 
        catch (Exception e) 
        {
            Logger2.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        finally
        {
            if(db != null)
                db.close();
        }
    }

    /**
     * Clears memory, then deletes rows that expired more than 30 days ago, so rows that expired
     * more recently stay in the table.
     */
    public synchronized void deleteRecordsOlderThan30Days()
    {
        memoryCache.clear();
        int count = 0;
        SQLiteDatabase db = null;        
        try 
        {
            db = getWritableDatabase();            
            // 30 days
            long timeMillis = System.currentTimeMillis() - 2592000000L;
            count = db.delete(TABLE_NAME, String.format("%s <?", COL_EXPIRY_TIME), new String[] { Long.toString(timeMillis) });
        } 
        catch (Exception e)
        {
            Logger2.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        finally 
        {
            if(db != null) 
            {
                Logger2.i("OM.Themis.Db.CacheManager", "Total rows deleted", count);
                db.close();
            }
        }
    }

    /**
     * Extends a cached row to eight hours from now, but only when its ttl is exactly four hours,
     * the value add() gives networks that are not false positives. One-hour false-positive rows
     * and rows already at eight hours are left alone.
     */
    public int upgradeSuccessfullyConnectedNetwork(WiFiNetwork wifiNetwork)
    {
        int count = 0;
        // 8 hours for networks that connected successfully
        long expiryWhen = System.currentTimeMillis() + 28800000L;
        String ttlCheck = String.format("%s =? and %s =?", COL_ID, COL_TTL);
        String id = createId(wifiNetwork.ssid, wifiNetwork.bssidPlain);

        try 
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COL_EXPIRY_TIME, expiryWhen);
            cv.put(COL_TTL, 28800000L);
            count = db.update(TABLE_NAME, cv, ttlCheck, new String[] { id, Long.toString(14400000L) });
            Logger2.i("OM.Themis.Db.CacheManager", "Updated rows, count = ", count);
            if(count > 0)
                memoryCache.remove(id);            
        } 
        catch(Exception e)
        {
            Logger2.e("OM.Themis.Db.CacheManager", "Could not update data in networks cache");
        }

        return count;
    }

    /**
     * Clears memory before deleting, so no entry for a removed row survives there.
     */
    public synchronized int deleteExpiredUnknownRows() 
    {
        memoryCache.clear();
        int count = 0;
        long expiryTimeInMillis = System.currentTimeMillis();
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            count = db.delete(TABLE_NAME, String.format("%s <=? and %s <=?", COL_EXPIRY_TIME, COL_EVAL_RES),
                              new String[] { Long.toString(expiryTimeInMillis), EvalResult.ipass_unknown.toString() });
            Logger2.i("OM.Themis.Db.CacheManager", "Deleted expired 'ipass_unknown' rows, count = ", count);
        } 
        catch (Exception e) 
        {
            Logger2.e("OM.Themis.Db.CacheManager", "Could not delete expired data from networks cache");
        }
        return count;
    }

    /**
     * Each returned string is a probe_cache key in createId form (the label, a dash, then the
     * lowercased MAC), not a bare SSID.
     */
    public synchronized List<String> getCachedSsids()
    {
        List<String> ssids = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {            
            c = db.rawQuery("select distinct " + COL_PROBE_KEY + " from " + PROBE_TABLE, null);
            while(c.moveToNext())
                ssids.add(c.getString(0));
        }
        catch(Exception e)
        {
            Logger2.e("OM.Themis.Db.CacheManager", e.getMessage());
        }
        finally
        {
            if(c != null)
                c.close();  
            db.close();
        }

        return ssids;
    }

    /**
     * Both tables use the createId string as primary key, which is why the writers delete a key
     * before inserting it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        String create = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + COL_ID + " TEXT PRIMARY KEY,"
                + COL_MAC + " TEXT NOT NULL,"
                + COL_SSID + " TEXT NOT NULL,"
                + COL_AP_RESPONSE + " TEXT NOT NULL,"
                + COL_EXPIRY_TIME + " INTEGER NOT NULL,"
                + COL_EVAL_RES + " TEXT NOT NULL,"
                + COL_TTL + " INTEGER NOT NULL"
                + ")";
        db.execSQL(create);

        String probeCreate = "CREATE TABLE IF NOT EXISTS " + PROBE_TABLE + "("
                + COL_PROBE_KEY + " TEXT PRIMARY KEY,"
                + COL_EXPIRY_TIME + " INTEGER NOT NULL"
                + ")";
        db.execSQL(probeCreate);

        localCache.createTable(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so an upgrade only adds missing tables and leaves
     * existing rows and columns unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Logger2.i(String.format("Upgrading themis cache db, %d => %d", oldVersion, newVersion));

        String create = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + COL_ID + " TEXT PRIMARY KEY,"
            + COL_MAC + " TEXT NOT NULL,"
            + COL_SSID + " TEXT NOT NULL,"
            + COL_AP_RESPONSE + " TEXT NOT NULL,"
            + COL_EXPIRY_TIME + " INTEGER NOT NULL,"
            + COL_EVAL_RES + " TEXT NOT NULL,"
            + COL_TTL + " INTEGER NOT NULL"
            + ")";
        db.execSQL(create);

        String probeCreate = "CREATE TABLE IF NOT EXISTS " + PROBE_TABLE + "("
            + COL_PROBE_KEY + " TEXT PRIMARY KEY,"
            + COL_EXPIRY_TIME + " INTEGER NOT NULL"
            + ")";
        db.execSQL(probeCreate);

        localCache.createTable(db);
    }

    /**
     * Undoes the constructor's receiver registration, daily alarm and event subscription.
     */
    public void uninitialize(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (this.alarmManager != null)
        {
            this.alarmManager.cancel(this.alarmIntent);
        }
        EventCenter.getInstance().unsubscribe(eventListener);
    }

    /**
     * Receives only OMThemisFindCNResponseEvent, the class the constructor subscribes it for,
     * which is why the cast holds. Responses with any code other than 200 are ignored.
     */
    private class ThemisResponseListener extends EventListener
    {
        @Override
        public void onEvent(OMEvent event)
        {
            OMThemisFindCNResponseEvent resEvent = (OMThemisFindCNResponseEvent) event;
            if (resEvent.responseCode == 200)
            {
                // Each entry still has to pass the kronosState check in addResponse.
                for (CellularResponse response : resEvent.cnList)
                {
                    CacheManager.this.addResponse(response);
                }
            }
        }
    }

    /**
     * This function returns cellular response from cache if present
     */
    public synchronized CellularResponse getResponse(CellularNetwork cellularNetwork)
    {
        // Looks in the local cache before querying the database. Any exception is logged and turns
        // into a null result.
        if (null == cellularNetwork)
            return null;

        try
        {
            // Try to get from local cache first
            CellularResponse res = localCache.getResponseFromLocalCache(cellularNetwork, false);
            if (null != res )
            {
               return res;
            }

            return this.localCache.getResponse(getReadableDatabase(), cellularNetwork, false);
        }
        catch (Exception ex)
        {
            // No exception should be propagated to outside
            Logger2.i("OM.Themis.Db.CacheManager",  ex.getMessage());
        }
        return null;
    }
}
