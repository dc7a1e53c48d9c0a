/*
 * Manages the schema lifecycle of the MeasurementEntry table for an SdkDatabase_Impl as a
 * RoomOpenHelper delegate. createAllTables and dropAllTables create or remove the table, and
 * validateMigration compares the live table against the shape it expects. onOpen first hands the
 * open SupportSQLiteDatabase to the RoomDatabase and initialises its invalidation tracker. Then,
 * like onCreate, it forwards the event to each registered RoomDatabase.Callback. The callback list
 * and the protected RoomDatabase members are all reached by reflection on RoomDatabase, so any
 * reflective failure surfaces as an IllegalStateException.
 */
package app.measurement.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.meldalio.android.thc.storage.repository.SdkDatabase_Impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MeasurementDatabaseCallback extends RoomOpenHelper.Delegate {

    /**
     * The SdkDatabase_Impl whose inherited RoomDatabase fields and methods the reflective helpers
     * read and write.
     */
    public final SdkDatabase_Impl database;

    /**
     * The version is passed to RoomOpenHelper.Delegate as this schema's version number.
     */
    public MeasurementDatabaseCallback(final SdkDatabase_Impl database, final int version) {
        super(version);
        this.database = database;
    }

    /**
     * RoomDatabase keeps mCallbacks, mDatabase and internalInitInvalidationTracker protected; this
     * delegate stands outside the _Impl, so it reaches them by reflection.
     */
    @SuppressWarnings("unchecked")
    public final List<RoomDatabase.Callback> callbacks() {
        try {
            Field field = RoomDatabase.class.getDeclaredField("mCallbacks");
            field.setAccessible(true);
            return (List<RoomDatabase.Callback>) field.get(database);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name mDatabase is written as a field holding _db. Any other name is looked up as a
     * RoomDatabase method that takes one SupportSQLiteDatabase, so a misspelt name fails with an
     * IllegalStateException wrapping NoSuchMethodException.
     */
    public final void roomMember(String name, SupportSQLiteDatabase _db) {
        try {
            if (name.equals("mDatabase")) {
                Field field = RoomDatabase.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(database, _db);
            } else {
                Method method = RoomDatabase.class.getDeclaredMethod(name, SupportSQLiteDatabase.class);
                method.setAccessible(true);
                method.invoke(database, _db);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets these statements run again on an existing file without failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MeasurementEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        SupportSQLiteDatabase frameworkDb = _db;
        // room_master_table keeps the schema identity hash, and INSERT OR REPLACE on a fixed id
        // keeps it to one row that each run overwrites.
        frameworkDb.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        frameworkDb.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f31f4240415b52f10e729f4dcf7fb712\")");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; room_master_table and its hash row are left in place.
        _db.execSQL("DROP TABLE IF EXISTS `MeasurementEntry`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase _db) {
        List<RoomDatabase.Callback> callbacks = callbacks();
        // callbacks() may return null, and the loop is skipped then; the size is read once, before
        // the loop starts.
        if (callbacks != null) {
            for (int _i = 0, _size = callbacks.size(); _i < _size; _i++) {
                callbacks.get(_i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored on the RoomDatabase first, so it is already recorded there when
        // the invalidation tracker is initialised and when the callbacks run.
        roomMember("mDatabase", _db);
        roomMember("internalInitInvalidationTracker", _db);
        List<RoomDatabase.Callback> callbacks = callbacks();
        if (callbacks != null) {
            for (int _i = 0, _size = callbacks.size(); _i < _size; _i++) {
                callbacks.get(_i).onOpen(_db);
            }
        }
    }

    @Override
    public void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape: id is a NOT NULL INTEGER at primary-key position 1, data is nullable
        // TEXT outside the key, and there are no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsMeasurementEntry = new HashMap<String, TableInfo.Column>(2);
        _columnsMeasurementEntry.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMeasurementEntry.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeasurementEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeasurementEntry = new HashSet<TableInfo.Index>(0);

        final TableInfo _infoMeasurementEntry = new TableInfo("MeasurementEntry", _columnsMeasurementEntry, _foreignKeysMeasurementEntry, _indicesMeasurementEntry);
        // TableInfo.read inspects the live table in _db. Any difference, such as data declared NOT
        // NULL, makes equals false, and the error then prints both shapes.
        final TableInfo _existingMeasurementEntry = TableInfo.read(_db, "MeasurementEntry");
        if (!_infoMeasurementEntry.equals(_existingMeasurementEntry)) {
            throw new IllegalStateException("" +
                    "Migration didn't properly handle MeasurementEntry(de.meldalio.android.thc.storage.repository.MeasurementEntry).\n" +
                    " Expected:\n" + _infoMeasurementEntry + "\n Found:\n" + _existingMeasurementEntry);
        }
    }
}
