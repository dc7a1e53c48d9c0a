/*
 * Room open-helper delegate for the authentication database. createAllTables builds the two PRP
 * tables and room_master_table with the schema identity hash. validateMigration rebuilds the
 * expected TableInfo of each table and compares it with the live schema, throwing on any
 * difference. onOpen binds the database object and starts invalidation tracking before forwarding
 * the event to registered callbacks. onCreate forwards only to those callbacks.
 */
package auth.prp.database;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.sollevel.auth.prp.database.AuthDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;

// Open helper delegate that creates, drops and validates the prp_data and prp_config tables.
public class PrpDatabaseMigration extends RoomOpenHelper.Delegate {

    /**
     * This database receives the opened connection in onOpen, and its callback list is notified by
     * onCreate and onOpen.
     */
    private final AuthDatabase_Impl database;

    @Override
    protected void createAllTables(SupportSQLiteDatabase db) {
        // Only id is the primary key. blob_id is a NOT NULL integer with no declared foreign key,
        // so the schema does not enforce that it matches a prp_config row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `prp_data` (`id` INTEGER NOT NULL, `ssid` TEXT, `uid` TEXT, `uid_type` TEXT, `wildcard` TEXT, `blob_id` INTEGER NOT NULL, `method` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `prp_config` (`blob_id` INTEGER NOT NULL, `blob_val` TEXT, PRIMARY KEY(`blob_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room compares the stored identity hash with the expected one when the database opens.
        // INSERT OR REPLACE on fixed id 42 keeps a single row even if this runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1f96352a0d3aa06116e68ccb7d5c69e\")");
    }

    @Override
    protected void dropAllTables(SupportSQLiteDatabase db) {
        // Only the two PRP tables are dropped; room_master_table stays.
        db.execSQL("DROP TABLE IF EXISTS `prp_data`");
        db.execSQL("DROP TABLE IF EXISTS `prp_config`");
    }

    @Override
    protected void onCreate(SupportSQLiteDatabase db) {
        // callbacks() can be null when none were registered, so the loop is guarded. Each callback
        // then gets onCreate in list order.
        if (database.callbacks() != null) {
            int _size=database.callbacks().size();
            for (int i = 0; i < _size; i++) {
                database.callbacks().get(i).onCreate(db);
            }
        }
    }

    @Override
    protected void onOpen(SupportSQLiteDatabase db) {
        // The connection is bound and invalidation tracking started before any callback runs, so
        // callbacks see an initialised database.
        database.setDatabase(db);
        database.internalInitInvalidationTracker(db);
        if (database.callbacks() != null) {
            int size = database.callbacks().size();
            for (int i = 0; i < size; i++) {
                database.callbacks().get(i).onOpen(db);
            }
        }
    }

    public PrpDatabaseMigration(AuthDatabase_Impl authDatabase_Impl,int version) {
        // The version is handed to Room as the schema version, and Room uses it to decide whether
        // migrations apply.
        super(version);
        this.database=authDatabase_Impl;
    }

    @Override
    protected void validateMigration(SupportSQLiteDatabase db) {
        // The Column arguments are name, SQL type, notNull and primary-key position. id has
        // position 1 as the only key column, and 0 marks a non-key column.
        HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(7);
        _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columns.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columns.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columns.put("uid_type", new TableInfo.Column("uid_type", "TEXT", false, 0));
        _columns.put("wildcard", new TableInfo.Column("wildcard", "TEXT", false, 0));
        // blob_id is NOT NULL but has key position 0, matching the CREATE statement where only id
        // is the key.
        _columns.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 0));
        _columns.put("method", new TableInfo.Column("method", "TEXT", false, 0));
        HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
        HashSet<TableInfo.Index> _indices = new HashSet<TableInfo.Index>(0);
        TableInfo _infoPRPData = new TableInfo("prp_data", _columns, _foreignKeys, _indices);
        TableInfo _existingPRPData = TableInfo.read(db, "prp_data");
        // TableInfo equality covers columns, foreign keys and indices. A migration that leaves any
        // extra, missing or retyped column throws here, and the message carries both the expected
        // and the found schema.
        if (!_infoPRPData.equals(_existingPRPData)) {
            throw new IllegalStateException("Migration didn't properly handle prp_data(com.sollevel.auth.prp.database.PRPData).\n"
                    + " Expected:\n" + _infoPRPData + "\n"
                    + " Found:\n" + _existingPRPData);
        }
        HashMap<String, TableInfo.Column> _columnsPRPBlobData = new HashMap<String, TableInfo.Column>(2);
        // In prp_config, blob_id is the primary key, unlike in prp_data.
        _columnsPRPBlobData.put("blob_id", new TableInfo.Column("blob_id", "INTEGER", true, 1));
        _columnsPRPBlobData.put("blob_val", new TableInfo.Column("blob_val", "TEXT", false, 0));
        HashSet<TableInfo.ForeignKey> _foreignKeysPRPBlobData = new HashSet<TableInfo.ForeignKey>(0);
        HashSet<TableInfo.Index> _indicesPRPBlobData = new HashSet<TableInfo.Index>(0);
        TableInfo _infoPRPBlobData = new TableInfo("prp_config", _columnsPRPBlobData, _foreignKeysPRPBlobData, _indicesPRPBlobData);
        TableInfo _existingPRPBlobData = TableInfo.read(db, "prp_config");
        if (!_infoPRPBlobData.equals(_existingPRPBlobData)) {
            throw new IllegalStateException("Migration didn't properly handle prp_config(com.sollevel.auth.prp.database.PRPBlobData).\n"
                    + " Expected:\n" + _infoPRPBlobData + "\n"
                    + " Found:\n" + _existingPRPBlobData);
        }

    }
}
