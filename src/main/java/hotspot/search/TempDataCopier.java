/*
 * Background thread that finishes the 1-to-2 migration by copying rows from the Temp tables into
 * the recreated tables and dropping each Temp table. Offline-location rows are copied first, so
 * the hotspots inserted afterwards find the areas their offlineEntryKey refers to.
 */
package hotspot.search;

import static hotspot.search.DatabaseHolder.D;

public class TempDataCopier extends Thread {
    public final DatabaseHolder holder;

    public TempDataCopier(DatabaseHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        androidx.sqlite.db.SupportSQLiteOpenHelper openHelper;
        try {
            // With no database on the holder there is nothing to copy, and the thread ends
            // quietly.
            if (holder.database == null)
                return;
            openHelper = holder.database.getOpenHelper();
        } catch (Exception e) {
            D("Migration failed from 1 to 2 :" + e);
            return;
        }

        try {
            androidx.sqlite.db.SupportSQLiteDatabase roomDb = openHelper.getWritableDatabase();
            // SELECT * fills the listed columns by position, so the Temp table's column order must
            // match this list; rows with NULL in any NOT NULL column are skipped rather than
            // failing the insert.
            roomDb.execSQL("INSERT INTO LSOfflineLocation ('key','name','centerLat','centerLong','radius' ," +
                    "'size' ,'spanLat','spanLong') SELECT * FROM LSOfflineLocationTemp WHERE `key` IS NOT NULL AND" +
                    " `centerLat` IS NOT NULL AND `centerLong` IS NOT NULL AND `radius` IS NOT NULL AND" +
                    " `size` IS NOT NULL AND `spanLat` IS NOT NULL AND `spanLong` IS NOT NULL");
            D("Inserted data to LSOfflineLocation");
            roomDb.execSQL("DROP TABLE LSOfflineLocationTemp");
            D("Drop table LSOfflineLocationTemp");

            roomDb.execSQL("INSERT INTO LSHotspot ('uid','city','country','customerId','macAddress' ," +
                    "'mapSearchName','mediaAccessType','offlineEntryKey' ,'popId','providerName','region','siteAddress' ," +
                    "'siteDescription','siteName','siteType' ,'ssid','state','latitude' ,'longitude','zomGid' ," +
                    "'distance') SELECT * FROM LSHotspotTemp WHERE `uid` IS NOT NULL AND " +
                    " `latitude` IS NOT NULL AND `longitude` IS NOT NULL AND `zomGid` IS NOT NULL AND `distance` IS NOT NULL");
            D("Inserted data to LSHotspot");

            roomDb.execSQL("DROP TABLE LSHotspotTemp");
            D("LSHotspotTemp Deleted");
            D("Migration completed from 1 to 2");

        } catch (Exception e) {
            D("Migration failed from 1 to 2 :" + e);
        }


    }
}
