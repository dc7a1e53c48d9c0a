/*
 * Creates, checks and opens a two-table schema for the Room database it is handed:
 * LSOfflineLocation rows own LSHotspot rows through offlineEntryKey, with an index on that key and
 * cascading deletes. Room calls createAllTables on a fresh file, validateMigration after
 * migrations run, and onOpen each time the file opens. The delegate is a separate class rather
 * than one nested in the _Impl, so it reaches RoomDatabase's protected callback list, database
 * field and tracker setup by reflection. Registered callbacks run after the delegate's own work.
 */
package hotspot.search;

import androidx.room.RoomDatabase;

import com.bramevel.hotspotfinder.AppDatabase_Impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppDatabaseDelegate extends androidx.room.RoomOpenHelper.Delegate {

    /**
     * The Room database that every reflective read, write and call in this class targets.
     */
    public final AppDatabase_Impl database;

    /**
     * The Room base class keeps version as the schema version this layout describes.
     */
    public AppDatabaseDelegate(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void createAllTables(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // uid is the primary key; ON DELETE CASCADE removes an area's hotspots with it, but only
        // once onOpen switches foreign keys on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSHotspot` (`uid` TEXT NOT NULL, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT, `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT, `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT, `state` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zomGid` INTEGER NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`offlineEntryKey`) REFERENCES `LSOfflineLocation`(`key`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The index on the foreign-key column keeps cascade deletes and lookups by offlineEntryKey
        // from scanning the whole hotspot table.
        _db.execSQL("CREATE  INDEX `index_LSHotspot_offlineEntryKey` ON `LSHotspot` (`offlineEntryKey`)");
        // The referenced table is created after LSHotspot; this order works because SQLite checks
        // foreign-key targets only when rows are written.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSOfflineLocation` (`key` TEXT NOT NULL, `name` TEXT, `centerLat` REAL NOT NULL, `centerLong` REAL NOT NULL, `radius` REAL NOT NULL, `size` REAL NOT NULL, `spanLat` REAL NOT NULL, `spanLong` REAL NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in Room's master table, where Room reads it back on
        // open to check the file against the expected schema, so it has to stay in step with the
        // table definitions.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9f06c564b3cc5b1c8c68915c6f5d0d52\")");
    }

    @Override
    public void dropAllTables(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Drops the child table before the table it references.
        _db.execSQL("DROP TABLE IF EXISTS `LSHotspot`");
        _db.execSQL("DROP TABLE IF EXISTS `LSOfflineLocation`");
    }

    @Override
    public void onCreate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The list is read by reflection on each call and may be null, in which case no callback
        // runs.
        List<RoomDatabase.Callback> callbacks = callbacks();
        if (callbacks != null) {
            int _size = callbacks.size();
            for (int _i = 0; _i < _size; _i++) {
                callbacks.get(_i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The open database is stored on the RoomDatabase first; foreign keys are enabled and the
        // invalidation tracker set up next, and user callbacks run last, so they see a fully
        // prepared database.
        roomMember("mDatabase", _db);
        // SQLite leaves foreign-key enforcement off per connection, so it is enabled on every
        // open; without it the cascade from LSOfflineLocation to LSHotspot would not fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Calls RoomDatabase.internalInitInvalidationTracker with this connection through
        // roomMember's method branch.
        roomMember("internalInitInvalidationTracker", _db);
        List<RoomDatabase.Callback> callbacks = callbacks();
        if (callbacks != null) {
            int _size = callbacks.size();
            for (int _i = 0; _i < _size; _i++) {
                callbacks.get(_i).onOpen(_db);
            }
        }
    }

    /**
     * RoomDatabase keeps mCallbacks, mDatabase and internalInitInvalidationTracker protected, which
     * Room's own generated delegate reaches as an inner class of the _Impl; this delegate stands
     * outside it, so it reaches them by reflection.
     */
    @SuppressWarnings("unchecked")
    public final List<RoomDatabase.Callback> callbacks() {
        // The lookup is made on RoomDatabase.class, not the _Impl, because getDeclaredField finds
        // only fields declared by that exact class; a missing or inaccessible field surfaces as
        // IllegalStateException wrapping the reflection error.
        try {
            Field field = RoomDatabase.class.getDeclaredField("mCallbacks");
            field.setAccessible(true);
            return (List<RoomDatabase.Callback>) field.get(database);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Dispatches by name: mDatabase is a field to assign, and any other name is a RoomDatabase
     * method taking one SupportSQLiteDatabase, invoked on database. An unknown name fails with
     * IllegalStateException. An exception thrown inside the invoked method arrives as
     * InvocationTargetException, itself a ReflectiveOperationException, so it also becomes
     * IllegalStateException.
     */
    public final void roomMember(String name, androidx.sqlite.db.SupportSQLiteDatabase _db) {
        try {
            if (name.equals("mDatabase")) {
                Field field = RoomDatabase.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(database, _db);
            } else {
                Method method = RoomDatabase.class.getDeclaredMethod(name, androidx.sqlite.db.SupportSQLiteDatabase.class);
                method.setAccessible(true);
                method.invoke(database, _db);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Builds the expected LSHotspot layout; the capacity 21 equals the column count. In each
        // Column the boolean means NOT NULL and the last number is the column's position in the
        // primary key: 1 for uid, 0 for every other column.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsLSHotspot = new HashMap<String, androidx.room.util.TableInfo.Column>(21);
        _columnsLSHotspot.put("uid", new androidx.room.util.TableInfo.Column("uid", "TEXT", true, 1));
        _columnsLSHotspot.put("city", new androidx.room.util.TableInfo.Column("city", "TEXT", false, 0));
        _columnsLSHotspot.put("country", new androidx.room.util.TableInfo.Column("country", "TEXT", false, 0));
        _columnsLSHotspot.put("customerId", new androidx.room.util.TableInfo.Column("customerId", "TEXT", false, 0));
        _columnsLSHotspot.put("macAddress", new androidx.room.util.TableInfo.Column("macAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("mapSearchName", new androidx.room.util.TableInfo.Column("mapSearchName", "TEXT", false, 0));
        _columnsLSHotspot.put("mediaAccessType", new androidx.room.util.TableInfo.Column("mediaAccessType", "TEXT", false, 0));
        _columnsLSHotspot.put("offlineEntryKey", new androidx.room.util.TableInfo.Column("offlineEntryKey", "TEXT", false, 0));
        _columnsLSHotspot.put("popId", new androidx.room.util.TableInfo.Column("popId", "TEXT", false, 0));
        _columnsLSHotspot.put("providerName", new androidx.room.util.TableInfo.Column("providerName", "TEXT", false, 0));
        _columnsLSHotspot.put("region", new androidx.room.util.TableInfo.Column("region", "TEXT", false, 0));
        _columnsLSHotspot.put("siteAddress", new androidx.room.util.TableInfo.Column("siteAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("siteDescription", new androidx.room.util.TableInfo.Column("siteDescription", "TEXT", false, 0));
        _columnsLSHotspot.put("siteName", new androidx.room.util.TableInfo.Column("siteName", "TEXT", false, 0));
        _columnsLSHotspot.put("siteType", new androidx.room.util.TableInfo.Column("siteType", "TEXT", false, 0));
        _columnsLSHotspot.put("ssid", new androidx.room.util.TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsLSHotspot.put("state", new androidx.room.util.TableInfo.Column("state", "TEXT", false, 0));
        _columnsLSHotspot.put("latitude", new androidx.room.util.TableInfo.Column("latitude", "REAL", true, 0));
        _columnsLSHotspot.put("longitude", new androidx.room.util.TableInfo.Column("longitude", "REAL", true, 0));
        _columnsLSHotspot.put("zomGid", new androidx.room.util.TableInfo.Column("zomGid", "INTEGER", true, 0));
        _columnsLSHotspot.put("distance", new androidx.room.util.TableInfo.Column("distance", "REAL", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysLSHotspot = new HashSet<androidx.room.util.TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns, mirroring the clause in createAllTables.
        _foreignKeysLSHotspot.add(new androidx.room.util.TableInfo.ForeignKey("LSOfflineLocation", "CASCADE", "NO ACTION", Arrays.asList("offlineEntryKey"), Arrays.asList("key")));
        final HashSet<androidx.room.util.TableInfo.Index> _indicesLSHotspot = new HashSet<androidx.room.util.TableInfo.Index>(1);
        // false marks the index as non-unique, as CREATE INDEX in createAllTables declares it.
        _indicesLSHotspot.add(new androidx.room.util.TableInfo.Index("index_LSHotspot_offlineEntryKey", false, Arrays.asList("offlineEntryKey")));
        final androidx.room.util.TableInfo _infoLSHotspot = new androidx.room.util.TableInfo("LSHotspot", _columnsLSHotspot, _foreignKeysLSHotspot, _indicesLSHotspot);
        // Reads the real layout from the file so it can be compared with the expected TableInfo,
        // covering columns and foreign keys.
        final androidx.room.util.TableInfo _existingLSHotspot = androidx.room.util.TableInfo.read(_db, "LSHotspot");
        // A mismatch throws with both layouts printed, so a migration that leaves the wrong shape
        // stops the database from opening.
        if (! _infoLSHotspot.equals(_existingLSHotspot)) {
            throw new IllegalStateException("Migration didn't properly handle LSHotspot(com.bramevel.db.entity.LSHotspotEntity).\n"
                    + " Expected:\n" + _infoLSHotspot + "\n"
                    + " Found:\n" + _existingLSHotspot);
        }
        // Same check for LSOfflineLocation: eight columns, key as the only primary-key column, and
        // no foreign keys or indices.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsLSOfflineLocation = new HashMap<String, androidx.room.util.TableInfo.Column>(8);
        _columnsLSOfflineLocation.put("key", new androidx.room.util.TableInfo.Column("key", "TEXT", true, 1));
        _columnsLSOfflineLocation.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", false, 0));
        _columnsLSOfflineLocation.put("centerLat", new androidx.room.util.TableInfo.Column("centerLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("centerLong", new androidx.room.util.TableInfo.Column("centerLong", "REAL", true, 0));
        _columnsLSOfflineLocation.put("radius", new androidx.room.util.TableInfo.Column("radius", "REAL", true, 0));
        _columnsLSOfflineLocation.put("size", new androidx.room.util.TableInfo.Column("size", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLat", new androidx.room.util.TableInfo.Column("spanLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLong", new androidx.room.util.TableInfo.Column("spanLong", "REAL", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysLSOfflineLocation = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesLSOfflineLocation = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoLSOfflineLocation = new androidx.room.util.TableInfo("LSOfflineLocation", _columnsLSOfflineLocation, _foreignKeysLSOfflineLocation, _indicesLSOfflineLocation);
        final androidx.room.util.TableInfo _existingLSOfflineLocation = androidx.room.util.TableInfo.read(_db, "LSOfflineLocation");
        if (! _infoLSOfflineLocation.equals(_existingLSOfflineLocation)) {
            throw new IllegalStateException("Migration didn't properly handle LSOfflineLocation(com.bramevel.db.entity.LSOfflineLocationEntity).\n"
                    + " Expected:\n" + _infoLSOfflineLocation + "\n"
                    + " Found:\n" + _existingLSOfflineLocation);
        }
    }
}
