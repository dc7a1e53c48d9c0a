package app.db;

import android.database.Cursor;

import app.util.AppHelpers;

import c.t.s;
import c.u.a.b_2;

import de.meldalio.android.thc.onebackend.database.SdkDatabase_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Creates, drops, opens and validates the schema for the single AndroidMeasurementEntry table; the
 * version goes to the superclass.
 */
public class DatabaseCallback extends s.a_2 {
    public final SdkDatabase_Impl database;

    @Override
    public void createAllTables(b_2 _db) {
        // The cast exposes field b, which is used to run raw SQL.
        c.u.a.a.b_2 db = (c.u.a.a.b_2) _db;
        // IF NOT EXISTS lets this run on an existing file without error.
        db.b.execSQL("CREATE TABLE IF NOT EXISTS `AndroidMeasurementEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        db.b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row with id 42, so a rerun overwrites the stored
        // hash instead of failing on the key.
        db.b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d379d4bcb81bff932f45dce69ccafed7\")");
    }

    @Override
    public void dropAllTables(b_2 _db) {
        ((c.u.a.a.b_2) _db).b.execSQL("DROP TABLE IF EXISTS `AndroidMeasurementEntry`");
    }

    @Override
    public void onCreate(b_2 _db) {
        // A null list means no callbacks. The size is read once, so callbacks added during the
        // loop are not invoked.
        if (this.database.g != null) {
            int _size = this.database.g.size();
            for (int _i = 0; _i < _size; ++_i) {
                this.database.g.get(_i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(b_2 _db) {
        // The handle is stored and the invalidation tracker set up before the callbacks below, so
        // they run against the opened database.
        this.database.a = _db;
        this.database.internalInitInvalidationTracker(_db);

        if (this.database.g != null) {
            int _size = this.database.g.size();
            for (int _i = 0; _i < _size; ++_i) {
                this.database.g.get(_i).onOpen(_db);
            }
        }
    }

    @Override
    public void onPreMigrate(b_2 _db) {
        // Trigger names are collected and the cursor is closed before any DROP runs, so the schema
        // is not changed while the cursor is open.
        List<String> drop = new ArrayList<>();
        Cursor cursor = (((c.u.a.a.b_2) _db).query("SELECT name FROM sqlite_master WHERE type = 'trigger'"));
        try {
            while (cursor.moveToNext()) {
                drop.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        // Drop the FTS content sync triggers before migrating
        for (String trigger : drop) {
            // Only triggers with this prefix are dropped; all other triggers stay.
            if (trigger.startsWith("room_fts_content_sync_")) {
                ((c.u.a.a.b_2) _db).b.execSQL(AppHelpers.concatStrings("DROP TRIGGER IF EXISTS ", trigger));
            }
        }
    }

    @Override
    public void onPostMigrate(b_2 _db) {

    }

    @Override
    public void validateMigration(b_2 _db) {
        // The expected shape must match createAllTables exactly: two columns, no foreign keys and
        // no indices.
        HashMap<String, c.t.b.a_2.a_3> _columnsAndroidMeasurementEntry = new HashMap<>(2);
        _columnsAndroidMeasurementEntry.put("id", new c.t.b.a_2.a_3("id",
                "INTEGER", true, 1));
        _columnsAndroidMeasurementEntry.put("data", new c.t.b.a_2.a_3("data", "TEXT", false, 0));
        HashSet<c.t.b.a_2.b_2> _foreignKeysAndroidMeasurementEntry = new HashSet<>(0);
        HashSet<c.t.b.a_2.d_2> _indicesAndroidMeasurementEntry = new HashSet<>(0);
        c.t.b.a_2 _infoAndroidMeasurementEntry =
                new c.t.b.a_2("AndroidMeasurementEntry", _columnsAndroidMeasurementEntry
                , _foreignKeysAndroidMeasurementEntry
                , _indicesAndroidMeasurementEntry);

        c.t.b.a_2 _existingAndroidMeasurementEntry =
                c.t.b.a_2.read(_db, "AndroidMeasurementEntry");

        // Any difference from the table read back from the database aborts, with both shapes in
        // the message.
        if (!_infoAndroidMeasurementEntry.equals(_existingAndroidMeasurementEntry)) {
            throw new IllegalStateException(AppHelpers.concatFourObjects(
                    "Migration didn't properly handle AndroidMeasurementEntry(de.meldalio.android.thc.onebackend.database.AndroidMeasurementEntry).\n Expected:\n",
                    _infoAndroidMeasurementEntry,
                    "\n Found:\n", _existingAndroidMeasurementEntry));
        }
    }

    /**
     * The database field later receives the opened handle in onOpen.
     */
    public DatabaseCallback(SdkDatabase_Impl database, int version) {
        super(version);
        this.database = database;

    }
}
