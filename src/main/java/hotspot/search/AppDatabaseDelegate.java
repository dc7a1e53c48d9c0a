package hotspot.search;

import com.bramevel.hotspotfinder.AppDatabase_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Schema callbacks that create, drop, open and check the LSHotspot and LSOfflineLocation tables.
 */
public class AppDatabaseDelegate extends c.t.s.a_2 {

    public final AppDatabase_Impl database;

    public AppDatabaseDelegate(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    /**
     * LSHotspot can name LSOfflineLocation before that table exists because SQLite checks foreign
     * keys only when rows change. The offlineEntryKey index keeps cascading deletes and
     * per-location lookups from scanning all of LSHotspot. The hash in room_master_table records
     * which schema built the file, so it has to change whenever a definition here changes.
     */
    @Override
    public void createAllTables(final c.u.a.b_2 _db) {
        ((c.u.a.a.b_2)_db).b.execSQL("CREATE TABLE IF NOT EXISTS `LSHotspot` (`uid` TEXT NOT NULL, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT, `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT, `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT, `state` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zomGid` INTEGER NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`offlineEntryKey`) REFERENCES `LSOfflineLocation`(`key`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        ((c.u.a.a.b_2)_db).b.execSQL("CREATE  INDEX `index_LSHotspot_offlineEntryKey` ON `LSHotspot` (`offlineEntryKey`)");
        ((c.u.a.a.b_2)_db).b.execSQL("CREATE TABLE IF NOT EXISTS `LSOfflineLocation` (`key` TEXT NOT NULL, `name` TEXT, `centerLat` REAL NOT NULL, `centerLong` REAL NOT NULL, `radius` REAL NOT NULL, `size` REAL NOT NULL, `spanLat` REAL NOT NULL, `spanLong` REAL NOT NULL, PRIMARY KEY(`key`))");
        ((c.u.a.a.b_2)_db).b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        ((c.u.a.a.b_2)_db).b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9f06c564b3cc5b1c8c68915c6f5d0d52\")");
    }

    /**
     * Drops only the two entity tables and leaves room_master_table in place.
     */
    @Override
    public void dropAllTables(final c.u.a.b_2 _db) {
        ((c.u.a.a.b_2)_db).b.execSQL("DROP TABLE IF EXISTS `LSHotspot`");
        ((c.u.a.a.b_2)_db).b.execSQL("DROP TABLE IF EXISTS `LSOfflineLocation`");
    }

    /**
     * Runs each registered callback once, after the tables are first created; a null list means
     * there are none.
     */
    @Override
    public void onCreate(final c.u.a.b_2 _db) {
        if (database.g != null) {
            int _size = database.g.size();
            for (int _i = 0; _i < _size; _i++) {
                database.g.get(_i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(final c.u.a.b_2 _db) {
        database.a = _db;
        ((c.u.a.a.b_2)_db).b.execSQL("PRAGMA foreign_keys = ON");
        database.internalInitInvalidationTracker(_db);
        if (database.g != null) {
            int _size = database.g.size();
            for (int _i = 0; _i < _size; _i++) {
                database.g.get(_i).onOpen(_db);
            }
        }
    }


    /**
     * After a migration, rebuilds the expected shape of each table and compares it with what the
     * file holds. Any difference in columns, types, NOT NULL, primary key, foreign keys or indices
     * throws, so migration SQL must match createAllTables exactly.
     */
    @Override
    public void validateMigration(c.u.a.b_2 _db) {
        // Capacity 21 is one slot per column.
        final HashMap<String, c.t.b.a_2.a_3> _columnsLSHotspot = new HashMap<String, c.t.b.a_2.a_3>(21);
        // The 1 marks uid as the first primary-key column; 0 means the column is not part of the
        // key.
        _columnsLSHotspot.put("uid", new c.t.b.a_2.a_3("uid", "TEXT", true, 1));
        _columnsLSHotspot.put("city", new c.t.b.a_2.a_3("city", "TEXT", false, 0));
        _columnsLSHotspot.put("country", new c.t.b.a_2.a_3("country", "TEXT", false, 0));
        _columnsLSHotspot.put("customerId", new c.t.b.a_2.a_3("customerId", "TEXT", false, 0));
        _columnsLSHotspot.put("macAddress", new c.t.b.a_2.a_3("macAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("mapSearchName", new c.t.b.a_2.a_3("mapSearchName", "TEXT", false, 0));
        _columnsLSHotspot.put("mediaAccessType", new c.t.b.a_2.a_3("mediaAccessType", "TEXT", false, 0));
        _columnsLSHotspot.put("offlineEntryKey", new c.t.b.a_2.a_3("offlineEntryKey", "TEXT", false, 0));
        _columnsLSHotspot.put("popId", new c.t.b.a_2.a_3("popId", "TEXT", false, 0));
        _columnsLSHotspot.put("providerName", new c.t.b.a_2.a_3("providerName", "TEXT", false, 0));
        _columnsLSHotspot.put("region", new c.t.b.a_2.a_3("region", "TEXT", false, 0));
        _columnsLSHotspot.put("siteAddress", new c.t.b.a_2.a_3("siteAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("siteDescription", new c.t.b.a_2.a_3("siteDescription", "TEXT", false, 0));
        _columnsLSHotspot.put("siteName", new c.t.b.a_2.a_3("siteName", "TEXT", false, 0));
        _columnsLSHotspot.put("siteType", new c.t.b.a_2.a_3("siteType", "TEXT", false, 0));
        _columnsLSHotspot.put("ssid", new c.t.b.a_2.a_3("ssid", "TEXT", false, 0));
        _columnsLSHotspot.put("state", new c.t.b.a_2.a_3("state", "TEXT", false, 0));
        _columnsLSHotspot.put("latitude", new c.t.b.a_2.a_3("latitude", "REAL", true, 0));
        _columnsLSHotspot.put("longitude", new c.t.b.a_2.a_3("longitude", "REAL", true, 0));
        _columnsLSHotspot.put("zomGid", new c.t.b.a_2.a_3("zomGid", "INTEGER", true, 0));
        _columnsLSHotspot.put("distance", new c.t.b.a_2.a_3("distance", "REAL", true, 0));
        final HashSet<c.t.b.a_2.b_2> _foreignKeysLSHotspot = new HashSet<c.t.b.a_2.b_2>(1);
        // Must mirror the foreign key clause in createAllTables, or the comparison below fails.
        _foreignKeysLSHotspot.add(new c.t.b.a_2.b_2("LSOfflineLocation", "CASCADE", "NO ACTION", Arrays.asList("offlineEntryKey"), Arrays.asList("key")));
        final HashSet<c.t.b.a_2.d_2> _indicesLSHotspot = new HashSet<c.t.b.a_2.d_2>(1);
        _indicesLSHotspot.add(new c.t.b.a_2.d_2("index_LSHotspot_offlineEntryKey", false, Arrays.asList("offlineEntryKey")));
        final c.t.b.a_2 _infoLSHotspot = new c.t.b.a_2("LSHotspot", _columnsLSHotspot, _foreignKeysLSHotspot, _indicesLSHotspot);
        final c.t.b.a_2 _existingLSHotspot = c.t.b.a_2.read(_db, "LSHotspot");
        if (! _infoLSHotspot.equals(_existingLSHotspot)) {
            throw new IllegalStateException("Migration didn't properly handle LSHotspot(com.bramevel.db.entity.LSHotspotEntity).\n"
                    + " Expected:\n" + _infoLSHotspot + "\n"
                    + " Found:\n" + _existingLSHotspot);
        }
        final HashMap<String, c.t.b.a_2.a_3> _columnsLSOfflineLocation = new HashMap<String, c.t.b.a_2.a_3>(8);
        _columnsLSOfflineLocation.put("key", new c.t.b.a_2.a_3("key", "TEXT", true, 1));
        _columnsLSOfflineLocation.put("name", new c.t.b.a_2.a_3("name", "TEXT", false, 0));
        _columnsLSOfflineLocation.put("centerLat", new c.t.b.a_2.a_3("centerLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("centerLong", new c.t.b.a_2.a_3("centerLong", "REAL", true, 0));
        _columnsLSOfflineLocation.put("radius", new c.t.b.a_2.a_3("radius", "REAL", true, 0));
        _columnsLSOfflineLocation.put("size", new c.t.b.a_2.a_3("size", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLat", new c.t.b.a_2.a_3("spanLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLong", new c.t.b.a_2.a_3("spanLong", "REAL", true, 0));
        // LSOfflineLocation has no foreign keys or indices, so the existing table must have none
        // either.
        final HashSet<c.t.b.a_2.b_2> _foreignKeysLSOfflineLocation = new HashSet<c.t.b.a_2.b_2>(0);
        final HashSet<c.t.b.a_2.d_2> _indicesLSOfflineLocation = new HashSet<c.t.b.a_2.d_2>(0);
        final c.t.b.a_2 _infoLSOfflineLocation = new c.t.b.a_2("LSOfflineLocation", _columnsLSOfflineLocation, _foreignKeysLSOfflineLocation, _indicesLSOfflineLocation);
        final c.t.b.a_2 _existingLSOfflineLocation = c.t.b.a_2.read(_db, "LSOfflineLocation");
        if (! _infoLSOfflineLocation.equals(_existingLSOfflineLocation)) {
            throw new IllegalStateException("Migration didn't properly handle LSOfflineLocation(com.bramevel.db.entity.LSOfflineLocationEntity).\n"
                    + " Expected:\n" + _infoLSOfflineLocation + "\n"
                    + " Found:\n" + _existingLSOfflineLocation);
        }
    }
}
