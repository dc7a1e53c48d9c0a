package auth.prp.database;

import c.t.s;
import c.u.a.b_2;

import com.sollevel.auth.prp.database.AuthDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;

// Open helper delegate that creates, drops and validates the prp_data and prp_config tables.
public class PrpDatabaseMigration extends s.a_2 {

    private final AuthDatabase_Impl database;

    /**
     * Names, types, NOT NULL and primary keys here must match what validateMigration expects for
     * each table.
     */
    @Override
    public void createAllTables(b_2 db) {
        ((c.u.a.a.b_2)db).b.execSQL("CREATE TABLE IF NOT EXISTS `prp_data` (`id` INTEGER NOT NULL, `ssid` TEXT, `uid` TEXT, `uid_type` TEXT, `wildcard` TEXT, `blob_id` INTEGER NOT NULL, `method` TEXT, PRIMARY KEY(`id`))");
        ((c.u.a.a.b_2)db).b.execSQL("CREATE TABLE IF NOT EXISTS `prp_config` (`blob_id` INTEGER NOT NULL, `blob_val` TEXT, PRIMARY KEY(`blob_id`))");
        ((c.u.a.a.b_2)db).b.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        ((c.u.a.a.b_2)db).b.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d1f96352a0d3aa06116e68ccb7d5c69e\")");
    }

    /**
     * room_master_table is left in place; only the two data tables are dropped.
     */
    @Override
    public void dropAllTables(b_2 db) {
        ((c.u.a.a.b_2)db).b.execSQL("DROP TABLE IF EXISTS `prp_data`");
        ((c.u.a.a.b_2)db).b.execSQL("DROP TABLE IF EXISTS `prp_config`");
    }

    @Override
    public void onCreate(b_2 db) {
        // Skipped when g is null; otherwise each entry gets onCreate in list order.
        if (database.g != null) {
            int _size=database.g.size();
            for (int i = 0; i < _size; i++) {
                database.g.get(i).onCreate(db);
            }
        }
    }

    @Override
    public void onOpen(b_2 db) {
        // Order: store db in a, init the invalidation tracker, then call onOpen on each entry of
        // g.
        database.a = db;
        database.internalInitInvalidationTracker(db);
        if (database.g != null) {
            int size = database.g.size();
            for (int i = 0; i < size; i++) {
                database.g.get(i).onOpen(db);
            }
        }
    }

    public PrpDatabaseMigration(AuthDatabase_Impl authDatabase_Impl,int version) {
        super(version);
        this.database=authDatabase_Impl;
    }

    @Override
    public void validateMigration(b_2 db) {
        // Capacity 7 matches the seven prp_data columns.
        HashMap<String, c.t.b.a_2.a_3> _columns = new HashMap<String, c.t.b.a_2.a_3>(7);
        // The third argument is true exactly for the columns declared NOT NULL, and the last is 1
        // exactly for the PRIMARY KEY column.
        _columns.put("id", new c.t.b.a_2.a_3("id", "INTEGER", true, 1));
        _columns.put("ssid", new c.t.b.a_2.a_3("ssid", "TEXT", false, 0));
        _columns.put("uid", new c.t.b.a_2.a_3("uid", "TEXT", false, 0));
        _columns.put("uid_type", new c.t.b.a_2.a_3("uid_type", "TEXT", false, 0));
        _columns.put("wildcard", new c.t.b.a_2.a_3("wildcard", "TEXT", false, 0));
        _columns.put("blob_id", new c.t.b.a_2.a_3("blob_id", "INTEGER", true, 0));
        _columns.put("method", new c.t.b.a_2.a_3("method", "TEXT", false, 0));
        HashSet<c.t.b.a_2.b_2> _foreignKeys = new HashSet<c.t.b.a_2.b_2>(0);
        HashSet<c.t.b.a_2.d_2> _indices = new HashSet<c.t.b.a_2.d_2>(0);
        c.t.b.a_2 _infoPRPData = new c.t.b.a_2("prp_data", _columns, _foreignKeys, _indices);
        c.t.b.a_2 _existingPRPData = c.t.b.a_2.read(db, "prp_data");
        // A mismatch throws with the expected and found schemas. prp_config is checked only after
        // prp_data passes.
        if (!_infoPRPData.equals(_existingPRPData)) {
            throw new IllegalStateException("Migration didn't properly handle prp_data(com.sollevel.auth.prp.database.PRPData).\n"
                    + " Expected:\n" + _infoPRPData + "\n"
                    + " Found:\n" + _existingPRPData);
        }
        HashMap<String, c.t.b.a_2.a_3> _columnsPRPBlobData = new HashMap<String, c.t.b.a_2.a_3>(2);
        _columnsPRPBlobData.put("blob_id", new c.t.b.a_2.a_3("blob_id", "INTEGER", true, 1));
        _columnsPRPBlobData.put("blob_val", new c.t.b.a_2.a_3("blob_val", "TEXT", false, 0));
        HashSet<c.t.b.a_2.b_2> _foreignKeysPRPBlobData = new HashSet<c.t.b.a_2.b_2>(0);
        HashSet<c.t.b.a_2.d_2> _indicesPRPBlobData = new HashSet<c.t.b.a_2.d_2>(0);
        c.t.b.a_2 _infoPRPBlobData = new c.t.b.a_2("prp_config", _columnsPRPBlobData, _foreignKeysPRPBlobData, _indicesPRPBlobData);
        c.t.b.a_2 _existingPRPBlobData = c.t.b.a_2.read(db, "prp_config");
        if (!_infoPRPBlobData.equals(_existingPRPBlobData)) {
            throw new IllegalStateException("Migration didn't properly handle prp_config(com.sollevel.auth.prp.database.PRPBlobData).\n"
                    + " Expected:\n" + _infoPRPBlobData + "\n"
                    + " Found:\n" + _existingPRPBlobData);
        }

    }
}
