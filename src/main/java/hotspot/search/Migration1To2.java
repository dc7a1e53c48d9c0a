/*
 * Migrates schema version 1 to 2 by renaming both tables to Temp names, recreating them with the
 * version-2 layout and index, and then starting a background copy of the old rows. migrate does
 * not wait for that copy; TempDataCopier fills the new tables and drops the Temp tables on its own
 * thread.
 */
package hotspot.search;

import static hotspot.search.DatabaseHolder.D;

public class Migration1To2 extends androidx.room.migration.Migration {
    public final DatabaseHolder holder;

    public Migration1To2(DatabaseHolder holder, int startVersion, int endVersion) {
        super(startVersion, endVersion);
        this.holder = holder;
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        try {
            D("Migration started from 1 to 2");
            // The table is renamed rather than dropped so its rows survive for the later copy.
            database.execSQL("ALTER TABLE LSOfflineLocation RENAME TO LSOfflineLocationTemp");
            D("Rename table to LSOfflineLocationTemp");
            database.execSQL("CREATE TABLE IF NOT EXISTS LSOfflineLocation ('key' TEXT NOT NULL,'name' TEXT,'centerLat' REAL NOT NULL,'centerLong' REAL NOT NULL,'radius' REAL NOT NULL,'size' REAL NOT NULL,'spanLat' REAL NOT NULL,'spanLong' REAL NOT NULL,Primary Key ('key'))");
            D("Create data to LSOfflineLocationTemp");
            database.execSQL("ALTER TABLE LSHotspot RENAME TO LSHotspotTemp");
            D("Rename table to LSHotspotTemp");
            // The index keeps its name when its table is renamed, so it is dropped here to free
            // that name for the new table's index.
            database.execSQL("DROP INDEX index_LSHotspot_offlineEntryKey");
            D("Deleted index");
            database.execSQL("CREATE TABLE IF NOT EXISTS LSHotspot ('uid' TEXT NOT NULL," +
                    "'city' TEXT,'country' TEXT ,'customerId' TEXT,'macAddress' TEXT ," +
                    "'mapSearchName' TEXT,'mediaAccessType' TEXT,'offlineEntryKey' TEXT ," +
                    "'popId' TEXT,'providerName' TEXT,'region' TEXT,'siteAddress' TEXT ," +
                    "'siteDescription' TEXT,'siteName' TEXT,'siteType' TEXT ,'ssid' TEXT," +
                    "'state' TEXT,'latitude' REAL NOT NULL ,'longitude' REAL NOT NULL," +
                    "'zomGid' INTEGER NOT NULL,'distance' REAL NOT NULL," +
                    "Primary Key ('uid'),Foreign Key ('offlineEntryKey') REFERENCES LSOfflineLocation('key')ON UPDATE NO ACTION ON DELETE CASCADE)");
            D("Create data to LSHotspot");
            database.execSQL("CREATE INDEX index_LSHotspot_offlineEntryKey ON LSHotspot (`offlineEntryKey`)");
            holder.startDataCopy();
        } catch (Exception e) {
            D("Migration failed from 1 to 2 :" + e);
        }

    }


}
