/*
 * Reads and writes app.model.Hotspot2 rows in the LSHotspot table of a Room database with
 * hand-written SQL. insertAll hands a list to HotspotInsertAdapter inside one transaction. The two
 * queries bind their arguments to a pooled RoomSQLiteQuery, run it, and copy every column of each
 * cursor row into a new Hotspot2. Both queries map the same 21 columns that the insert adapter
 * writes, so a column change in LSHotspot has to be made in all three places. Each query closes
 * its cursor and releases its statement in a finally block.
 */
package app.hotspot.db;

import android.database.Cursor;

import app.hotspot.data.db.HotspotQueries;
import app.model.Hotspot2;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public class HotspotDao implements HotspotQueries
{
    /**
     * The Room database that every call here runs against; it is also passed to the insert
     * adapter, so both share it.
     */
    public final RoomDatabase database;
    /**
     * Built once in the constructor; as a Room EntityInsertionAdapter it reuses one compiled
     * INSERT statement across calls.
     */
    public final androidx.room.EntityInsertionAdapter insertAdapter;

    public HotspotDao(RoomDatabase database) {
        this.database = database;
        insertAdapter = new HotspotInsertAdapter(this, database);
    }

    /**
     * Accepts a list of any size; an empty list commits an empty transaction.
     */
    public void insertAll(List<Hotspot2> hotspots) {
        // The transaction makes the list all-or-nothing: if any row fails, endTransaction runs
        // without setTransactionSuccessful and rolls back the rows already inserted. One commit is
        // also cheaper than one per row.
        database.beginTransaction();
        try {
            insertAdapter.insert(hotspots);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns hotspots strictly inside the box minLat < latitude < maxLat and minLong < longitude
     * < maxLong whose mediaAccessType and siteType match the two LIKE patterns, with at most limit
     * rows. Example: with maxLat 50 and minLat 49, a hotspot at 49.5 is kept and one at exactly 50
     * is dropped. If minLong is greater than maxLong, no longitude can pass both tests, so a box
     * across the 180° meridian returns nothing.
     */
    public List<Hotspot2> getNearbyHotspots(double maxLat, double minLong, double minLat, double maxLong, String siteType, String modality, int limit) {
        // The four bounds bind in parameter order: placeholder 1 is maxLat for latitude <, 2 is
        // minLong for longitude >, 3 is minLat for latitude >, and 4 is maxLong for longitude <.
        final String _sql = "select * from LSHotspot WHERE latitude < ? AND longitude > ? AND latitude > ? AND longitude < ? AND mediaAccessType LIKE ? AND siteType LIKE ? LIMIT ?";
        // The 7 must equal the number of placeholders in _sql; the statement comes from Room's
        // pool, and release in the finally block returns it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
        int _argIndex = 1;
        _statement.bindDouble(_argIndex, maxLat);
        _argIndex = 2;
        _statement.bindDouble(_argIndex, minLong);
        _argIndex = 3;
        _statement.bindDouble(_argIndex, minLat);
        _argIndex = 4;
        _statement.bindDouble(_argIndex, maxLong);
        _argIndex = 5;
        // A null pattern binds SQL NULL, and LIKE NULL is never true, so a null here returns an
        // empty list; pass "%" to match any non-null value. SQLite LIKE ignores ASCII case.
        if (siteType == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, siteType);
        }
        _argIndex = 6;
        if (modality == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, modality);
        }
        // SQLite treats a negative LIMIT as no limit, and 0 yields no rows; the int widens to long
        // without loss.
        _argIndex = 7;
        // binds the limit as a long argument
        final long _limit = limit;
        _statement.bindLong(_argIndex, _limit);
        // Runs synchronously and returns a cursor positioned before the first row, which the loop
        // advances with moveToNext.
        final Cursor _cursor = database.query(_statement);
        try {
            // Column positions are resolved by name once per query, so the column order of SELECT
            // * does not matter; getColumnIndexOrThrow throws IllegalArgumentException if
            // LSHotspot lacks one of these columns.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
            final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
            final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
            final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
            final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
            final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
            final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
            final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
            final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
            final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            // Sized to the row count so the list does not grow while it fills; an empty result
            // yields an empty list, never null.
            final List<Hotspot2> _result = new ArrayList<Hotspot2>(_cursor.getCount());
            // moveToNext returns false after the last row, which ends the loop; each row produces
            // a fresh Hotspot2.
            while(_cursor.moveToNext()) {
                final Hotspot2 _item;
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                final String _tmpProviderName;
                _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
                 // Created after ssid and providerName are read; every column, including region
                 // and offlineEntryKey, is then copied field by field.
                 _item = new Hotspot2();
                _item.ssid = _tmpSsid;
                _item.providerName = _tmpProviderName;
                final String _tmpMacAddress;
                _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.macAddress = _tmpMacAddress;
                final String _tmpSiteName;
                _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
                _item.siteName = _tmpSiteName;
                final String _tmpSiteAddress;
                _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
                _item.siteAddress = _tmpSiteAddress;
                final String _tmpSiteType;
                _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
                _item.siteType = _tmpSiteType;
                final String _tmpMediaAccessType;
                _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
                _item.mediaAccessType = _tmpMediaAccessType;
                final String _tmpCustomerId;
                _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                _item.customerId = _tmpCustomerId;
                final String _tmpPopId;
                _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
                _item.popId = _tmpPopId;
                final String _tmpMapSearchName;
                _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
                _item.mapSearchName = _tmpMapSearchName;
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                _item.city = _tmpCity;
                final String _tmpState;
                _tmpState = _cursor.getString(_cursorIndexOfState);
                _item.state = _tmpState;
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.country = _tmpCountry;
                final double _tmpLatitude;
                // Numeric columns are read into primitives, so the item always holds a number for
                // latitude, longitude, distance and zomGid.
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.latitude = _tmpLatitude;
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.longitude = _tmpLongitude;
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                _item.distance = _tmpDistance;
                final String _tmpSiteDescription;
                _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                _item.siteDescription = _tmpSiteDescription;
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.uid = _tmpUid;
                final int _tmpZomGid;
                _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
                _item.zomGid = _tmpZomGid;
                final String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                // The region column fills app.model.Hotspot2.region, which the app.hotspot copy
                // constructor maps to siteRegion.
                _item.region = _tmpRegion;
                final String _tmpOfflineEntryKey;
                _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
                _item.offlineEntryKey = _tmpOfflineEntryKey;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs both on normal return and on exception; the cursor is closed before the
            // statement goes back to the pool.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds offline hotspots whose ssid, mapSearchName, siteName, city or siteAddress matches the
     * mapName LIKE pattern; a row that matches in any one column is returned once. The caller
     * supplies the wildcards: "%park%" matches a siteName containing park, while "park" needs an
     * exact match that ignores ASCII case. There is no LIMIT or ORDER BY, so all matches come back
     * in whatever order SQLite chooses.
     */
    public List<Hotspot2> getSelectOfflineLSHotSpots(String mapName) {
        final String _sql = "select * FROM LSHotspot WHERE ssid LIKE ? OR mapSearchName LIKE ? OR siteName LIKE ? OR city LIKE ? OR siteAddress LIKE ?";
        // Five placeholders, all bound to the same mapName below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
        int _argIndex = 1;
        // A null mapName binds NULL to every placeholder; no LIKE against NULL is true, so the
        // result is empty.
        if (mapName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mapName);
        }
        _argIndex = 2;
        if (mapName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mapName);
        }
        _argIndex = 3;
        if (mapName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mapName);
        }
        _argIndex = 4;
        if (mapName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mapName);
        }
        _argIndex = 5;
        if (mapName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mapName);
        }
        // Uses the same cursor handling and column mapping as getNearbyHotspots; a change to one
        // mapping belongs in the other too.
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfCity = _cursor.getColumnIndexOrThrow("city");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customerId");
            final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
            final int _cursorIndexOfMapSearchName = _cursor.getColumnIndexOrThrow("mapSearchName");
            final int _cursorIndexOfMediaAccessType = _cursor.getColumnIndexOrThrow("mediaAccessType");
            final int _cursorIndexOfOfflineEntryKey = _cursor.getColumnIndexOrThrow("offlineEntryKey");
            final int _cursorIndexOfPopId = _cursor.getColumnIndexOrThrow("popId");
            final int _cursorIndexOfProviderName = _cursor.getColumnIndexOrThrow("providerName");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfSiteAddress = _cursor.getColumnIndexOrThrow("siteAddress");
            final int _cursorIndexOfSiteDescription = _cursor.getColumnIndexOrThrow("siteDescription");
            final int _cursorIndexOfSiteName = _cursor.getColumnIndexOrThrow("siteName");
            final int _cursorIndexOfSiteType = _cursor.getColumnIndexOrThrow("siteType");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfZomGid = _cursor.getColumnIndexOrThrow("zomGid");
            final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
            // Returns an empty list, not null, when nothing matches.
            final List<Hotspot2> _result = new ArrayList<Hotspot2>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Hotspot2 _item;
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                final String _tmpProviderName;
                _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
               _item = new Hotspot2();
                _item.ssid = _tmpSsid;
                _item.providerName = _tmpProviderName;
                final String _tmpMacAddress;
                _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
                _item.macAddress = _tmpMacAddress;
                final String _tmpSiteName;
                _tmpSiteName = _cursor.getString(_cursorIndexOfSiteName);
                _item.siteName = _tmpSiteName;
                final String _tmpSiteAddress;
                _tmpSiteAddress = _cursor.getString(_cursorIndexOfSiteAddress);
                _item.siteAddress = _tmpSiteAddress;
                final String _tmpSiteType;
                _tmpSiteType = _cursor.getString(_cursorIndexOfSiteType);
                _item.siteType = _tmpSiteType;
                final String _tmpMediaAccessType;
                _tmpMediaAccessType = _cursor.getString(_cursorIndexOfMediaAccessType);
                _item.mediaAccessType = _tmpMediaAccessType;
                final String _tmpCustomerId;
                _tmpCustomerId = _cursor.getString(_cursorIndexOfCustomerId);
                _item.customerId = _tmpCustomerId;
                final String _tmpPopId;
                _tmpPopId = _cursor.getString(_cursorIndexOfPopId);
                _item.popId = _tmpPopId;
                final String _tmpMapSearchName;
                _tmpMapSearchName = _cursor.getString(_cursorIndexOfMapSearchName);
                _item.mapSearchName = _tmpMapSearchName;
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
                _item.city = _tmpCity;
                final String _tmpState;
                _tmpState = _cursor.getString(_cursorIndexOfState);
                _item.state = _tmpState;
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                _item.country = _tmpCountry;
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.latitude = _tmpLatitude;
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _item.longitude = _tmpLongitude;
                final double _tmpDistance;
                _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                _item.distance = _tmpDistance;
                final String _tmpSiteDescription;
                _tmpSiteDescription = _cursor.getString(_cursorIndexOfSiteDescription);
                _item.siteDescription = _tmpSiteDescription;
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                _item.uid = _tmpUid;
                final int _tmpZomGid;
                _tmpZomGid = _cursor.getInt(_cursorIndexOfZomGid);
                _item.zomGid = _tmpZomGid;
                final String _tmpRegion;
                _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
                _item.region = _tmpRegion;
                final String _tmpOfflineEntryKey;
                _tmpOfflineEntryKey = _cursor.getString(_cursorIndexOfOfflineEntryKey);
                _item.offlineEntryKey = _tmpOfflineEntryKey;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and returns the pooled statement even if mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
