package app.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;

import app.demeter.RecordUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * SQLite store with one row per geofence id, holding that geofence's POI list as serialised by
 * RecordUtils. Every public method is synchronized on this instance, so calls from different
 * threads run one at a time.
 */
public class GeofenceDatabase {

    private static final String DATABASE_NAME = "geofence.db";
    private static final int DATABASE_VERSION = 1;
    private static final String KEY_ID = "id";
    private static final String KEY_NETWORK_INFO = "network_info";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    /**
     * Holds the geofence id on insert and the update time on update. For ids made from
     * currentTimeMillis, both are milliseconds.
     */
    private static final String KEY_LRU = "lru";
    /**
     * Set to 1 on insert and never changed here.
     */
    private static final String KEY_NOE = "noe";
    private static final String TABLE_GEOFENCES = "Geofences";

    public final DatabaseOpenHelper openHelper;

    public GeofenceDatabase(Context context) {
        openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Insert a geofence into the database
     * @param g Geofence object
     * @return Row id of the inserted geofence, or -1 on error
     */
    public synchronized long insertGeofence(GeofenceRegion g) {
        try {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            ArrayList<GeofencePoi> networks = new ArrayList<>();
            networks.addAll(g.pois);
            String networkInfo = RecordUtils.wifiListToJson(networks);

            ContentValues cv = new ContentValues();
            cv.put(KEY_ID, g.id);
            cv.put(KEY_NETWORK_INFO, networkInfo);
            cv.put(KEY_LATITUDE, g.latitude);
            cv.put(KEY_LONGITUDE, g.longitude);
            cv.put(KEY_LRU, g.id);
            cv.put(KEY_NOE, 1);

            // insertOrThrow throws on a duplicate id. The exception is logged and -1 is returned.
            return database.insertOrThrow(TABLE_GEOFENCES, null, cv);
        }
        catch(Exception e) {
            RecordUtils.logError("GeofenceDB", e.getMessage());
        }

        return -1;
    }

    /**
     * Update POI weights in the geofences database. The first argument tells us which POI
     * should be updated, while the second arguments tells us what geofences should we
     * update.
     * @param poi POI
     * @param geofences Geofences
     * @return Number of updated rows, or -1 if nothing was updated or on error
     */
    public synchronized long updateWeights(GeofencePoi poi, String[] geofences) {
        SQLiteDatabase database = null;
        long updated = 0;
        Cursor cursor = null;
        try {
            database = openHelper.getWritableDatabase();
            if (geofences != null) {
                for (String id : geofences) {
                    String whereClause = String.format("%s = ?", KEY_ID);
                    // Closes the previous id's cursor before the variable is reused. The last
                    // cursor is closed in finally.
                    if (cursor != null)
                        cursor.close();
                    cursor = database.query(TABLE_GEOFENCES,
                            new String[]{KEY_NETWORK_INFO},
                            whereClause, new String[]{id}, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String networkInfo = cursor.getString(0);
                        HashSet<GeofencePoi> pois = RecordUtils.parseWifiList(networkInfo);
                        if (pois.contains(poi)) {
                            for (GeofencePoi p : pois) {
                                if (p.name.equals(poi.name)) {
                                    // Adds the incoming weight to the stored POI of the same name.
                                    // For example, a stored 5 plus a new secured hit of 5 gives
                                    // 10.
                                    p.weight += poi.weight;
                                }
                            }

                        } else {
                            // A POI new to this geofence is stored with its own weight.
                            pois.add(poi);
                        }

                        networkInfo = RecordUtils.wifiListToJson(new ArrayList<GeofencePoi>(pois));
                        ContentValues cv = new ContentValues();
                        cv.put(KEY_NETWORK_INFO, networkInfo);
                        // LRU becomes the update time in milliseconds.
                        cv.put(KEY_LRU, System.currentTimeMillis());

                        updated += database.update(TABLE_GEOFENCES, cv, whereClause, new String[]{id});
                    }
                }
            }
        } catch (Exception e) {
            RecordUtils.logError("GeofenceDB", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return updated > 0 ? updated : -1;
    }

    /**
     * Remove POI weights from all geofences in the database which contain that POI. If as a result of
     * removing this weight, the geofence info becomes empty, the geofence entry is removed from the
     * database
     * @param poi POI whose weight needs to be removed
     * @return List of geofence ids which have been deleted, can be used to remove geofences from
     * the Google location service
     */
    public synchronized List<String> removeWeight(GeofencePoi poi) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = openHelper.getWritableDatabase();
            // No WHERE clause, so every row is scanned.
            cursor = database.query(TABLE_GEOFENCES, new String[]{KEY_ID, KEY_NETWORK_INFO}, null, null, null, null, null);

            if(cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String networkInfo = cursor.getString(1);
                    HashSet<GeofencePoi> pois = RecordUtils.parseWifiList(networkInfo);
                    if (pois.contains(poi)) {
                        pois.remove(poi);
                    }
                    String whereClause = String.format("%s = ?", KEY_ID);
                    // Rows that never held this POI are rewritten too, which refreshes their LRU.
                    if (pois.size() > 0) {
                        networkInfo = RecordUtils.wifiListToJson(new ArrayList<>(pois));
                        ContentValues cv = new ContentValues();
                        cv.put(KEY_NETWORK_INFO, networkInfo);
                        cv.put(KEY_LRU, System.currentTimeMillis());
                        database.update(TABLE_GEOFENCES, cv, whereClause, new String[]{id});
                    } else {
                        //Delete the Empty Geofence
                        database.delete(TABLE_GEOFENCES, whereClause, new String[]{id});
                        // Only deleted ids are returned, so that they can be removed from the
                        // geofencing service.
                        ids.add(id);
                    }
                }
            }
        } catch (Exception e) {
            RecordUtils.logError("GeofenceDB", e.getMessage());
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return ids;
    }

    /**
     * Return a list of POIs registered with the given geofence ids.
     * @param ids Geofence IDs
     * @return List of POI objects
     */
    public synchronized List<GeofencePoi> getPoisByIds(String[] ids) {
        // POIs with the same name across geofences are merged. HashSet keeps the first copy added,
        // so the weight comes from the earliest id in ids.
        HashSet<GeofencePoi> pois = new HashSet<>();
        SQLiteDatabase database;
        Cursor cursor = null;

        try {
            database = openHelper.getWritableDatabase();
            if(ids != null) {
                for (String id : ids) {
                    String whereClause = String.format("%s = ?", KEY_ID);
                    if (cursor != null)
                        cursor.close();
                    cursor = database.query(TABLE_GEOFENCES,
                            new String[]{KEY_NETWORK_INFO},
                            whereClause, new String[]{id}, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String networkInfo = cursor.getString(0);
                        pois.addAll(RecordUtils.parseWifiList(networkInfo));
                    }
                }
            }
        }
        catch(Exception e) {
            RecordUtils.logError("GeofenceDB", e.getMessage());
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return new ArrayList<>(pois);
    }

    /**
     * Return geofences within the bounding box around latitude lat and longitude lng
     *
     * @param lat    latitude of the centre of the region
     * @param lng    longitude of the centre of the region
     * @param radius radius of the region in which geofences need to be fetched in meters
     * @return List of geofence regions
     */
    public synchronized List<GeofenceRegion> getGeofencesNear(double lat, double lng, int radius) {
        Cursor cursor = null;
        List<GeofenceRegion> geofences = new ArrayList<>();
        try {
            PointF[] circle = RecordUtils.circlePoints(lat, lng, radius);
            // As the query uses them, circle[0].x is the upper latitude bound and circle[2].x the
            // lower. circle[1].y is the upper longitude bound and circle[3].y the lower. PointF
            // holds floats, so near latitude 45 one step is about 4e-6 degrees, under half a
            // metre.
            String[] args = new String[]{String.valueOf(circle[0].x), String.valueOf(circle[3].y),
                    String.valueOf(circle[2].x), String.valueOf(circle[1].y)};

            SQLiteDatabase database = openHelper.getReadableDatabase();

            // The comparisons are strict, so a geofence lying exactly on the box edge is left out.
            cursor = database.query(TABLE_GEOFENCES, new String[]{KEY_ID, KEY_LATITUDE, KEY_LONGITUDE},
                    "latitude < ? AND longitude > ? AND latitude > ? AND longitude < ? ",
                    args, null, null, null);

            if(cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    double latitude = cursor.getDouble(1);
                    double longitude = cursor.getDouble(2);
                    GeofenceRegion region = new GeofenceRegion(id, latitude, longitude);
                    geofences.add(region);
                }
            }
        }
        catch(Exception e) {
            RecordUtils.logError("GeofenceDB", e.getMessage());
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return geofences;
    }

    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                // A column declared long gets NUMERIC affinity in SQLite, so fractional
                // coordinates are kept as REAL values.
                sqLiteDatabase.execSQL("create table " + TABLE_GEOFENCES + "(" + KEY_ID
                        + " char(100) primary key, " + KEY_NETWORK_INFO
                        + " text," + KEY_LATITUDE + " long," + KEY_LONGITUDE
                        + " long," + KEY_LRU + " long," + KEY_NOE + " int);");
            }
            catch(Exception e) {
                RecordUtils.logError("GeofenceDB", e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
