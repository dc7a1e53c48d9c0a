/*
 * Serves as the open-helper delegate for LoginHistoryDatabase_Impl. It creates and drops the
 * amionHistory schema and runs the registered RoomDatabase callbacks on create and open. It also
 * checks after migration that amionHistory matches the expected layout. On open it reaches
 * RoomDatabase's inaccessible members through reflection, attaching the opened database and
 * starting invalidation tracking before the user callbacks run.
 */
package openmobile.session.amionhistory;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.sollevel.conn.database.LoginHistoryDatabase_Impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AmIOnHistoryDatabaseCallback extends RoomOpenHelper.Delegate {

  public final LoginHistoryDatabase_Impl database;

  @Override
  public void createAllTables(SupportSQLiteDatabase _db) {
    // timestamp is the primary key, so two rows with the same timestamp cannot both be stored.
    _db.execSQL("CREATE TABLE IF NOT EXISTS `amionHistory` (`timestamp` INTEGER NOT NULL, `clocHash` TEXT, `klocHash` TEXT, `authMethod` TEXT, `ssid` TEXT, `errorCode` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
    _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    // Writes a fixed identity hash into the master table row with id 42. Room reads this row when
    // the database opens.
    _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e7a1a5adca57cec16ced529f3f29f230\")");
  }

  @Override
  public void dropAllTables(SupportSQLiteDatabase _db) {
    _db.execSQL("DROP TABLE IF EXISTS `amionHistory`");
  }

  @Override
  public void onCreate(SupportSQLiteDatabase _db) {
    List<RoomDatabase.Callback> callbacks = callbacks();
    // mCallbacks can be null when no callbacks were registered, so both dispatch loops check for
    // null before iterating.
    if (callbacks != null) {
      for (int _i = 0, _size = callbacks.size(); _i < _size; _i++) {
        callbacks.get(_i).onCreate(_db);
      }
    }
  }

  @Override
  public void onOpen(SupportSQLiteDatabase _db) {
    // The order matters: the database must be attached before the invalidation tracker is
    // initialised with it, and both happen before the user onOpen callbacks see the database.
    roomMember("mDatabase", _db);
    roomMember("internalInitInvalidationTracker", _db);
    List<RoomDatabase.Callback> callbacks = callbacks();
    if (callbacks != null) {
      for (int _i = 0, _size = callbacks.size(); _i < _size; _i++) {
        callbacks.get(_i).onOpen(_db);
      }
    }
  }

  /**
   * RoomDatabase keeps mCallbacks, mDatabase and internalInitInvalidationTracker protected; Room's
   * generated delegate reaches them as an inner class of the _Impl, this one stands outside it and
   * reaches them by reflection.
   */
  @SuppressWarnings("unchecked")
  public final List<RoomDatabase.Callback> callbacks() {
    try {
      Field field = RoomDatabase.class.getDeclaredField("mCallbacks");
      field.setAccessible(true);
      return (List<RoomDatabase.Callback>) field.get(database);
    } catch (ReflectiveOperationException e) {
      // Reflection failures are rethrown unchecked, so opening the database fails instead of
      // continuing half attached.
      throw new IllegalStateException(e);
    }
  }

  public final void roomMember(String name, SupportSQLiteDatabase _db) {
    try {
      // Only "mDatabase" is treated as a field and assigned. Any other name is looked up as a
      // method taking one SupportSQLiteDatabase and invoked with it.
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

  public AmIOnHistoryDatabaseCallback(LoginHistoryDatabase_Impl database, int version) {
    // The version is handed to the base delegate, which uses it when deciding whether to create or
    // migrate.
    super(version);
    this.database = database;
  }

  @Override
  public void validateMigration(SupportSQLiteDatabase _db) {
    // Describes the expected table: seven columns, with timestamp as primary key position 1.
    // timestamp, errorCode and ttl are not null, and there are no foreign keys or indices. This
    // matches the CREATE TABLE used in createAllTables and in the migration.
    final HashMap<String, TableInfo.Column> _columnsAmionHistory = new HashMap<String, TableInfo.Column>(7);
    _columnsAmionHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1));
    _columnsAmionHistory.put("clocHash", new TableInfo.Column("clocHash", "TEXT", false, 0));
    _columnsAmionHistory.put("klocHash", new TableInfo.Column("klocHash", "TEXT", false, 0));
    _columnsAmionHistory.put("authMethod", new TableInfo.Column("authMethod", "TEXT", false, 0));
    _columnsAmionHistory.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
    _columnsAmionHistory.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0));
    _columnsAmionHistory.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0));
    final HashSet<TableInfo.ForeignKey> _foreignKeysAmionHistory = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesAmionHistory = new HashSet<TableInfo.Index>(0);
    final TableInfo _infoAmionHistory = new TableInfo("amionHistory", _columnsAmionHistory, _foreignKeysAmionHistory, _indicesAmionHistory);
    final TableInfo _existingAmionHistory = TableInfo.read(_db, "amionHistory");
    // Any difference between the expected and actual table, such as a changed not-null flag,
    // throws with both layouts in the message.
    if (! _infoAmionHistory.equals(_existingAmionHistory)) {
      throw new IllegalStateException("Migration didn't properly handle amionHistory(com.sollevel.conn.database.entity.LoginHistory).\n"
              + " Expected:\n" + _infoAmionHistory + "\n"
              + " Found:\n" + _existingAmionHistory);
    }
  }
}
