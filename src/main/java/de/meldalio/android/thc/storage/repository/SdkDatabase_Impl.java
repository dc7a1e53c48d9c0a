/*
 * Room database implementation over the MeasurementEntry table. createOpenHelper wires a
 * MeasurementDatabaseCallback into the platform open helper. getDao lazily creates one
 * MeasurementRepository per database and returns it. createInvalidationTracker observes
 * MeasurementEntry, and clearAllTables empties it. getCallbacks, setDatabase and the public
 * internalInitInvalidationTracker hand Room's protected state to code outside the class.
 */
package de.meldalio.android.thc.storage.repository;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.List;

import app.measurement.db.MeasurementDatabaseCallback;
import app.measurement.db.MeasurementRepository;
import app.measurement.db.MeasurementSource;

public class SdkDatabase_Impl extends SdkDatabase {
    /**
     * The field is volatile so that a repository set under the lock is fully visible to threads
     * reading it on getDao's lock-free path.
     */
    public volatile MeasurementSource _measurementSource;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new MeasurementDatabaseCallback(this, 1), "f31f4240415b52f10e729f4dcf7fb712");
        Context context = configuration.context;
        String name = configuration.name;
        // A null context throws IllegalArgumentException before the helper factory is called.
        if (context != null) {
            return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(openHelper).build());
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Only the MeasurementEntry table is tracked for invalidation.
        return new InvalidationTracker(this, "MeasurementEntry");
    }

    @Override
    public MeasurementSource getDao() {
        // Double-checked lazy creation of the DAO.
        MeasurementSource measurementSource;
        // Once the DAO exists, this fast path returns it without taking the lock.
        if (this._measurementSource != null) {
            return this._measurementSource;
        }
        synchronized (this) {
            // This second check stops two threads that both passed the first check from creating
            // two repositories.
            if (this._measurementSource == null) {
                this._measurementSource = new MeasurementRepository(this);
            }
            // The value is copied to a local under the lock, so the method returns what it saw
            // there, not a later read of the field.
            measurementSource = this._measurementSource;
        }
        return measurementSource;
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `MeasurementEntry`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction is always ended, even if the DELETE throws.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is refused inside a transaction, so it runs only when none remains open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // the open helper's delegate lives outside this class: these hand it what Room keeps protected
    public List<RoomDatabase.Callback> getCallbacks() {
        // Returns Room's own list, so any change to it affects Room directly.
        return mCallbacks;
    }

    public void setDatabase(SupportSQLiteDatabase db) {
        // Replaces the database Room uses afterward.
        mDatabase = db;
    }

    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        // Forwards to Room unchanged; only the public modifier differs.
        super.internalInitInvalidationTracker(db);
    }
}
