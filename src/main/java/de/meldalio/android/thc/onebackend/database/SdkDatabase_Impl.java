/*
 * Room database implementation over one table, AndroidMeasurementEntry. createOpenHelper wires a
 * DatabaseCallback into the platform open helper. createInvalidationTracker watches that table,
 * and clearAllTables empties it. getCallbacks, setDatabase and the public
 * internalInitInvalidationTracker expose Room's protected state to code outside the class.
 */
package de.meldalio.android.thc.onebackend.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.List;

import java.util.HashMap;

import app.db.DatabaseCallback;

public final class SdkDatabase_Impl extends SdkDatabase {
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new DatabaseCallback(this, 2), "d379d4bcb81bff932f45dce69ccafed7", "1d850f50fc0f3ad21f4a883db8eaae7b");
        Context context = configuration.context;
        String name = configuration.name;
        // Without a context no helper can be built, so a null context throws
        // IllegalArgumentException instead of reaching the factory.
        if (context != null) {
            return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(openHelper).build());
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views, so only
        // AndroidMeasurementEntry is observed.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "AndroidMeasurementEntry");
    }

    @Override
    public void clearAllTables() {
        // This throws when called on the main thread, before any database work starts.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `AndroidMeasurementEntry`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally, so the transaction is closed even if the DELETE
            // throws.
            super.endTransaction();
            // The cursor from the checkpoint is closed at once because only the side effect is
            // needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside an SQLite transaction, so it is skipped while an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // the open helper's delegate lives outside this class: these hand it what Room keeps protected
    public List<RoomDatabase.Callback> getCallbacks() {
        // This returns the live list, not a copy, so changes to it affect Room's own callbacks.
        return mCallbacks;
    }

    public void setDatabase(SupportSQLiteDatabase db) {
        // Replaces the database Room uses afterward.
        mDatabase = db;
    }

    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        // This only forwards to the superclass, so its behaviour is Room's; the public modifier
        // lets code outside the class call it.
        super.internalInitInvalidationTracker(db);
    }
}
