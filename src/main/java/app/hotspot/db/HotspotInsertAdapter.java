/*
 * Writes app.model.Hotspot2 objects into LSHotspot for HotspotDao.insertAll. Room's
 * EntityInsertionAdapter compiles createQuery once. For each entity handed to insert, it calls
 * bind to fill the placeholders and then executes the statement. bind must number its values in
 * exactly the column order of the INSERT.
 */
package app.hotspot.db;

import app.model.Hotspot2;

import androidx.room.RoomDatabase;

public class HotspotInsertAdapter extends androidx.room.EntityInsertionAdapter {

    /**
     * Constructor to pass the database to {@link androidx.room.EntityInsertionAdapter}.
     *
     * @param database The database to insert into.
     */
    public HotspotInsertAdapter(HotspotDao hotspotDao, RoomDatabase database) {
        // Passes the database to the superclass, which compiles and owns the insert statement.
        super(database);
    }

    @Override
    public String createQuery() {
        // INSERT OR REPLACE makes a row that collides with an existing one on a unique or primary
        // key replace it, so inserting the same hotspot again updates it instead of failing. The
        // 21 columns map to placeholders 1–21; for example, offlineEntryKey is the 8th column and
        // is bound at index 8.
        return "INSERT OR REPLACE INTO `LSHotspot`(`uid`,`city`,`country`,`customerId`,`macAddress`,`mapSearchName`,`mediaAccessType`,`offlineEntryKey`,`popId`,`providerName`,`region`,`siteAddress`,`siteDescription`,`siteName`,`siteType`,`ssid`,`state`,`latitude`,`longitude`,`zomGid`,`distance`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object value) {
        // The cast throws ClassCastException if anything other than an app.model.Hotspot2 is
        // inserted.
        Hotspot2 hotspot = (Hotspot2) value;
        // Each string column binds SQL NULL when the field is null, because bindString rejects
        // null; otherwise the text is bound as is.
        if (hotspot.uid == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, hotspot.uid);
        }
        if (hotspot.city == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, hotspot.city);
        }
        if (hotspot.country == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, hotspot.country);
        }
        if (hotspot.customerId == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, hotspot.customerId);
        }
        if (hotspot.macAddress == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, hotspot.macAddress);
        }
        if (hotspot.mapSearchName == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, hotspot.mapSearchName);
        }
        if (hotspot.mediaAccessType == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, hotspot.mediaAccessType);
        }
        // offlineEntryKey is read through its getter, unlike the neighbouring fields, and still
        // follows the null-to-NULL rule.
        if(hotspot.getOfflineEntryKey() == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, hotspot.getOfflineEntryKey());
        }
        if (hotspot.popId == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, hotspot.popId);
        }
        if (hotspot.providerName == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, hotspot.providerName);
        }
        if (hotspot.region == null) {
            statement.bindNull(11);
        } else {
            statement.bindString(11, hotspot.region);
        }
        if (hotspot.siteAddress == null) {
            statement.bindNull(12);
        } else {
            statement.bindString(12, hotspot.siteAddress);
        }
        if (hotspot.siteDescription == null) {
            statement.bindNull(13);
        } else {
            statement.bindString(13, hotspot.siteDescription);
        }
        if (hotspot.siteName == null) {
            statement.bindNull(14);
        } else {
            statement.bindString(14, hotspot.siteName);
        }
        if (hotspot.siteType == null) {
            statement.bindNull(15);
        } else {
            statement.bindString(15, hotspot.siteType);
        }
        if (hotspot.ssid == null) {
            statement.bindNull(16);
        } else {
            statement.bindString(16, hotspot.ssid);
        }
        if (hotspot.state == null) {
            statement.bindNull(17);
        } else {
            statement.bindString(17, hotspot.state);
        }
        // The four numeric values are always bound as numbers in columns 18–21, and zomGid goes
        // through bindLong.
        statement.bindDouble(18, hotspot.getLatitude());
        statement.bindDouble(19, hotspot.getLongitude());
        statement.bindLong(20, hotspot.getZomGid());
        statement.bindDouble(21, hotspot.getDistance());
    }
}
