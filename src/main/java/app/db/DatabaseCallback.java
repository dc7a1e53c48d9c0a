/*
 * Room open-helper delegate for a database with one AndroidMeasurementEntry table, which holds an
 * autoincrement id and a nullable TEXT data column. Room calls createAllTables and onCreate for a
 * new file and onOpen on every open. Around version upgrades it calls onPreMigrate,
 * validateMigration and onPostMigrate. Lifecycle events are forwarded to the callbacks registered
 * on the SdkDatabase_Impl. validateMigration compares the on-disk schema with the expected one and
 * throws when they differ.
 */
package app.db;

import android.database.Cursor;

import app.util.AppHelpers;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import de.meldalio.android.thc.onebackend.database.SdkDatabase_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DatabaseCallback extends RoomOpenHelper.Delegate {
    public final SdkDatabase_Impl database;

    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        SupportSQLiteDatabase db = _db;
        db.execSQL("CREATE TABLE IF NOT EXISTS `AndroidMeasurementEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in room_master_table, and Room compares it on open, so
        // it must change whenever the table definitions change.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d379d4bcb81bff932f45dce69ccafed7\")");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table; room_master_table stays and is rewritten by the INSERT OR
        // REPLACE in createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `AndroidMeasurementEntry`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase _db) {
        // When getCallbacks returns null, nothing is forwarded.
        if (this.database.getCallbacks() != null) {
            int _size = this.database.getCallbacks().size();
            for (int _i = 0; _i < _size; ++_i) {
                this.database.getCallbacks().get(_i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is installed and the invalidation tracker initialised before any
        // registered onOpen callback runs, so those callbacks can already use the database.
        this.database.setDatabase(_db);
        this.database.internalInitInvalidationTracker(_db);

        if (this.database.getCallbacks() != null) {
            int _size = this.database.getCallbacks().size();
            for (int _i = 0; _i < _size; ++_i) {
                this.database.getCallbacks().get(_i).onOpen(_db);
            }
        }
    }

    @Override
    public void onPreMigrate(SupportSQLiteDatabase _db) {
        // All trigger names are collected and the cursor is closed before any DROP runs, so no
        // statement executes while the sqlite_master cursor is still open.
        List<String> drop = new ArrayList<>();
        Cursor cursor = (_db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'"));
        try {
            while (cursor.moveToNext()) {
                drop.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        // Drop the FTS content sync triggers before migrating
        for (String trigger : drop) {
            // Only triggers with this prefix are dropped; every other trigger survives the
            // migration.
            if (trigger.startsWith("room_fts_content_sync_")) {
                _db.execSQL(AppHelpers.concatStrings("DROP TRIGGER IF EXISTS ", trigger));
            }
        }
    }

    @Override
    public void onPostMigrate(SupportSQLiteDatabase _db) {

    }

    @Override
    public void validateMigration(SupportSQLiteDatabase _db) {
        // Expected schema: id is INTEGER, not null, primary key position 1; data is TEXT,
        // nullable, outside the key; there are no foreign keys or indices.
        HashMap<String, TableInfo.Column> _columnsAndroidMeasurementEntry = new HashMap<>(2);
        _columnsAndroidMeasurementEntry.put("id", new TableInfo.Column("id",
                "INTEGER", true, 1));
        _columnsAndroidMeasurementEntry.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        HashSet<TableInfo.ForeignKey> _foreignKeysAndroidMeasurementEntry = new HashSet<>(0);
        HashSet<TableInfo.Index> _indicesAndroidMeasurementEntry = new HashSet<>(0);
        TableInfo _infoAndroidMeasurementEntry =
                new TableInfo("AndroidMeasurementEntry", _columnsAndroidMeasurementEntry
                , _foreignKeysAndroidMeasurementEntry
                , _indicesAndroidMeasurementEntry);

        TableInfo _existingAndroidMeasurementEntry =
                TableInfo.read(_db, "AndroidMeasurementEntry");

        // Any difference from the table read from disk, such as an extra index or changed
        // nullability, aborts with an IllegalStateException that prints both descriptions.
        if (!_infoAndroidMeasurementEntry.equals(_existingAndroidMeasurementEntry)) {
            throw new IllegalStateException(AppHelpers.concatFourObjects(
                    "Migration didn't properly handle AndroidMeasurementEntry(de.meldalio.android.thc.onebackend.database.AndroidMeasurementEntry).\n Expected:\n",
                    _infoAndroidMeasurementEntry,
                    "\n Found:\n", _existingAndroidMeasurementEntry));
        }
    }

    /**
     * version goes to the Room delegate, which compares it with the stored database version to
     * decide whether to migrate.
     */
    public DatabaseCallback(SdkDatabase_Impl database, int version) {
        super(version);
        this.database = database;

    }
}
