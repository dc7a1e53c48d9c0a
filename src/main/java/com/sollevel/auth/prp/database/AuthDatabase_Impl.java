/*
 * Concrete Room database that builds its SQLite open helper around a PrpDatabaseMigration
 * callback, tracks changes to the prp_data and prp_config tables, and can delete every row from
 * both. Room calls createOpenHelper and createInvalidationTracker while the database is being
 * built. The public callbacks, setDatabase and internalInitInvalidationTracker methods hand Room's
 * protected state to outside code, so the migration helper can take part in opening the database.
 */
package com.sollevel.auth.prp.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import auth.prp.database.PrpDatabaseMigration;

public class AuthDatabase_Impl extends AuthDatabase {
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two hash strings go to RoomOpenHelper unchanged as the identity hashes it compares with
    // the schema stored in the file, and the integer 1 is handed to PrpDatabaseMigration as is.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new PrpDatabaseMigration(this,1), "d1f96352a0d3aa06116e68ccb7d5c69e", "7336fc1c79f3a4f6c93146777d2e95c6");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // Fails before the SQLite configuration is built, because its builder needs a context.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Only changes to the tables listed here notify Room's observers.
    return new InvalidationTracker(this, "prp_data","prp_config");
  }

  @Override
  public void clearAllTables() {
    SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    // Each DELETE runs as its own statement with no surrounding transaction, so if the second one
    // throws, prp_data stays emptied.
    _db.execSQL("DELETE FROM `prp_data`");
    _db.execSQL("DELETE FROM `prp_config`");
  }

  // Room's protected members, for the open helper delegate in auth.prp.database
  public java.util.List<Callback> callbacks() {
    // Returns Room's own callback list rather than a copy, so changes the caller makes reach the
    // database.
    return mCallbacks;
  }

  public void setDatabase(SupportSQLiteDatabase db) {
    // Stores the opened database in Room's field so later Room calls use it.
    mDatabase = db;
  }

  @Override
  public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
    // Only widens access; all the work is done in RoomDatabase.
    super.internalInitInvalidationTracker(db);
  }
}
