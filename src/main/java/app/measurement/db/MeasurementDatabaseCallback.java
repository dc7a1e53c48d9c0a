package app.measurement.db;

import androidx.room.RoomOpenHelper;

import de.meldalio.android.thc.storage.repository.SdkDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class MeasurementDatabaseCallback extends s.a_2 {

    public final SdkDatabase_Impl database;

    public MeasurementDatabaseCallback(final SdkDatabase_Impl database, final int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void createAllTables(c.u.a.b_2 _db) {
        ((c.u.a.a.b_2) _db).b.execSQL("CREATE TABLE IF NOT EXISTS `MeasurementEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        c.u.a.a.b_2 frameworkDb = (c.u.a.a.b_2) _db;
        // IF NOT EXISTS makes a rerun over existing tables a no-op. INSERT OR REPLACE keeps a
        // single row.
        frameworkDb.b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema identity hash. It must change whenever the MeasurementEntry
        // schema changes.
        frameworkDb.b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f31f4240415b52f10e729f4dcf7fb712\")");
    }

    @Override
    public void dropAllTables(c.u.a.b_2 _db) {
        ((c.u.a.a.b_2) _db).b.execSQL("DROP TABLE IF EXISTS `MeasurementEntry`");
    }

    @Override
    public void onCreate(c.u.a.b_2 _db) {
        // Callbacks may be absent. When present, each one runs in list order.
        if (database.g != null) {
            for (int _i = 0, _size = database.g.size(); _i < _size; _i++) {
                database.g.get(_i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(c.u.a.b_2 _db) {
        database.a = _db;
        database.internalInitInvalidationTracker(_db);
        if (database.g != null) {
            for (int _i = 0, _size = database.g.size(); _i < _size; _i++) {
                database.g.get(_i).onOpen(_db);
            }
        }
    }

    @Override
    public void validateMigration(c.u.a.b_2 _db) {
        final HashMap<String, c.t.b.a_2.a_3> _columnsMeasurementEntry = new HashMap<String, c.t.b.a_2.a_3>(2);
        // These column specs must mirror the CREATE TABLE statement above. Any difference fails
        // validation after a migration.
        _columnsMeasurementEntry.put("id", new c.t.b.a_2.a_3("id", "INTEGER", true, 1));
        _columnsMeasurementEntry.put("data", new c.t.b.a_2.a_3("data", "TEXT", false, 0));
        final HashSet<c.t.b.a_2.b_2> _foreignKeysMeasurementEntry = new HashSet<c.t.b.a_2.b_2>(0);
        final HashSet<c.t.b.a_2.d_2> _indicesMeasurementEntry = new HashSet<c.t.b.a_2.d_2>(0);

        final c.t.b.a_2 _infoMeasurementEntry = new c.t.b.a_2("MeasurementEntry", _columnsMeasurementEntry, _foreignKeysMeasurementEntry, _indicesMeasurementEntry);
        final c.t.b.a_2 _existingMeasurementEntry = c.t.b.a_2.read(_db, "MeasurementEntry");
        // Any difference from the expected table throws, so a mismatched schema is never opened.
        if (!_infoMeasurementEntry.equals(_existingMeasurementEntry)) {
            throw new IllegalStateException("" +
                    "Migration didn't properly handle MeasurementEntry(de.meldalio.android.thc.storage.repository.MeasurementEntry).\n" +
                    " Expected:\n" + _infoMeasurementEntry + "\n Found:\n" + _existingMeasurementEntry);
        }
    }
}
