/*
 * Concrete Room database over the single amionHistory table. It wires an
 * AmIOnHistoryDatabaseCallback into the SQLite open helper, reports changes to that table, and
 * lazily creates one shared HistoryDaoImpl. clearAllTables deletes all rows inside a transaction,
 * then checkpoints the write-ahead log and runs VACUUM so the file is compacted.
 */
package com.sollevel.conn.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import openmobile.session.amionhistory.AmIOnHistoryDatabaseCallback;
import net.lorbelix.dao.HistoryDao;
import net.lorbelix.dao.HistoryDaoImpl;

public class LoginHistoryDatabase_Impl extends LoginHistoryDatabase {
  /**
   * Cached DAO. It is volatile so that the unlocked read in getLoginHistoryDao sees a fully
   * published instance.
   */
  public volatile HistoryDao _loginHistoryDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Passes 2 to the callback, and the hash pair is checked by Room against the schema stored in
    // the file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new AmIOnHistoryDatabaseCallback(this,2), "e7a1a5adca57cec16ced529f3f29f230", "f0d986593ecf6fcf61913d1f93e00593");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "amionHistory");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless Room was configured to allow main-thread
    // queries, because the delete, checkpoint and VACUUM block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `amionHistory`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed even when the DELETE throws, and the
      // checkpoint and VACUUM still run afterwards.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open, for example when this call was nested inside one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HistoryDao getLoginHistoryDao() {
    // Double-checked locking: the first check avoids locking once the DAO exists, and the second
    // check inside the lock stops two threads from each creating one.
    if (_loginHistoryDao != null) {
      return _loginHistoryDao;
    } else {
      synchronized(this) {
        if(_loginHistoryDao == null) {
          _loginHistoryDao = new HistoryDaoImpl(this);
        }
        return _loginHistoryDao;
      }
    }
  }
}
