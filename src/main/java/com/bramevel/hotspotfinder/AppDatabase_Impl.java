/*
 * Concrete Room database that builds its SQLite open helper, watches the LSHotspot and
 * LSOfflineLocation tables for changes, can empty both tables, and hands out one lazily created
 * instance of each DAO. The DAO getters use double-checked locking on the database object with
 * volatile fields, so concurrent first calls still create only one instance of each.
 */
package com.bramevel.hotspotfinder;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.hotspot.db.HotspotDao;
import app.hotspot.data.db.HotspotQueries;
import app.hotspot.db.OfflineLocationDao;
import app.hotspot.db.OfflineLocationDao2;
import hotspot.search.AppDatabaseDelegate;

public class AppDatabase_Impl extends AppDatabase {

  public volatile HotspotQueries _hotspotDao;

  public volatile OfflineLocationDao _offlineLocationDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // Opens the database through the configured factory; the RoomOpenHelper pairs a delegate
      // built with version 2 with the two hash strings that are passed as the schema identity
      // hashes.
      return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new AppDatabaseDelegate(this, 2), "9f06c564b3cc5b1c8c68915c6f5d0d52", "bfe9e78bb232606b129e4ca3a1d140c8")).build());
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Observers are notified only about writes to these two table names.
    return new InvalidationTracker(this, "LSHotspot","LSOfflineLocation");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of both tables in one transaction, as Room's generated code does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      db.execSQL("DELETE FROM `LSHotspot`");
      db.execSQL("DELETE FROM `LSOfflineLocation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, and VACUUM runs only when no outer
      // transaction is still open, because SQLite cannot vacuum inside one.
      db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!db.inTransaction()) {
        db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HotspotQueries LSHotspotDao() {
    if (_hotspotDao != null) {
      return _hotspotDao;
    } else {
      synchronized(this) {
        if(_hotspotDao == null) {
          _hotspotDao = new HotspotDao(this);
        }
        return _hotspotDao;
      }
    }
  }

  @Override
  public OfflineLocationDao LSOfflineLocationDao() {
    if (_offlineLocationDao != null) {
      return _offlineLocationDao;
    } else {
      synchronized(this) {
        if(_offlineLocationDao == null) {
          _offlineLocationDao = new OfflineLocationDao2(this);
        }
        return _offlineLocationDao;
      }
    }
  }
}
