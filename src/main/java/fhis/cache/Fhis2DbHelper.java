/*
 * Reads the FHIS v2.1 configuration cache in fhis21.sqlite and turns its rows into FHISConfig
 * objects, looked up either by a list of blob IDs or by a hex-encoded SSID. One shared instance
 * comes from getInstance, and its constructor subscribes to provisioning events. When a
 * provisioning completes with success outside the upgrade flow, the subscriber checks
 * sqlite_master for the fhis_v2_config table. If the table is absent, it posts a message on a new
 * HandlerThread, and five seconds later ProfileUpdateCallback asks ProvisionManager for an update.
 * getVersion formats the fhis_version row as a query-string fragment.
 */
package fhis.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.HandlerThread;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMProvisionEvent;

import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.provision.ProvisionManager;
import app.device.state.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fhis2DbHelper
{
    public final Context context;
    /**
     * Filled lazily by getInstance; the constructor is public, so any extra instance registers its
     * own provisioning subscriber.
     */
    public static Fhis2DbHelper instance;
    public Fhis2OpenHelper dbHelper;
    private static final String FHIS2_CACHE_NAME = "fhis21.sqlite";
    private static final String TAG = "SMC.FHIS2DBHelper";
    /**
     * Held only around the getVersion read; the createConfig lookups do not take it. It is a
     * separate object from FhisDbHelper.LOCK.
     */
    public static final Object LOCK = new Object();
    /**
     * Kept in a field so the same listener object can later be passed to unsubscribe.
     */
    public final ProvisionEventSubscriber profileCallback = new ProvisionEventSubscriber();

    /**
     * Class-level synchronization stops two threads racing on first use from building two
     * instances and two subscribers.
     */
    public static synchronized Fhis2DbHelper getInstance(Context context){
        if (instance == null){
            instance = new Fhis2DbHelper(context);
        }
        return instance;
    }

    public Fhis2DbHelper(Context context){
        this.context = context;
        this.dbHelper = new Fhis2OpenHelper(context);
        // The listener is live as soon as the instance exists and is removed only from inside its
        // own onEvent.
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, this.profileCallback);
    }

    /**
     * Returns true when sqlite_master lists a table named fhis_v2_config; a null cursor counts as
     * absent.
     */
    public final boolean checkFhisTable(SQLiteDatabase db){
        boolean success = false;
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'fhis_v2_config'", null);
        if (cursor != null){
            if (cursor.getCount() > 0){
                success = true;
                cursor.close();
            }else {
                cursor.close();
            }
        }
        return success;
    }

    /**
     * Each call starts a new HandlerThread and posts message 0 after 5000 ms, so
     * ProfileUpdateCallback runs on that thread rather than the caller's.
     */
    public final void scheduleDelayedUpdate(){
        HandlerThread handlerThread = new HandlerThread("DelayedProfileUpdate");
        handlerThread.start();
        new Handler(handlerThread.getLooper(), new ProfileUpdateCallback(this)).sendEmptyMessageDelayed(0, 5000L);
    }

    /**
     * Builds the IN list from the IDs, so [4, 9] gives where blob_id in (4, 9), with the longs
     * inlined rather than bound. Each row's blob is decoded as UTF-8 JSON and kept only if it
     * yields at least one action. A parse error is logged for that row and the loop continues.
     */
    public List<FHISConfig> createConfigByID(List<Long> blobIds) {
        List<FHISConfig> fhisList = new ArrayList<FHISConfig>();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("fhis_v2_config");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder("select distinct ");
        sql.append("blob_val");
        sql.append(", ");
        sql.append("blob_id");
        sql.append(" from ");
        sql.append("fhis_v2_config");
        sql.append(" where ");
        sql.append("blob_id");
        sql.append(" in ");

        StringBuilder idStr = new StringBuilder("(");
        Iterator<Long> it = blobIds.iterator();
        while (it.hasNext()) {
            long id = it.next().longValue();
            idStr.append(String.valueOf(id));
            if (it.hasNext()) {
                idStr.append(", ");
            }
        }
        idStr.append(")");

        sql.append(idStr.toString());
        Cursor cursor = db.rawQuery(sql.toString(), null);
        String jsonBlob = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    jsonBlob = new String(cursor.getBlob(cursor.getColumnIndex("blob_val")), "UTF-8");
                    long blobId = cursor.getLong(cursor.getColumnIndex("blob_id"));
                    FHISConfig fhisConfig = FHISConfig.parseJson(blobId, jsonBlob, FHISConfig.ConfigSource.ID);
                    if (fhisConfig.allActions.size() > 0) {
                        ConnectionLogger.info("SMC.FHIS2DBHelper", "Found blob through ID");
                        fhisList.add(fhisConfig);
                    } else {
                        ConnectionLogger.error("SMC.FHIS2DBHelper", "Found invalid blob for ", blobId);
                    }
                } catch(Exception ex) {
                    ConnectionLogger.error("SMC.FHIS2DBHelper", ex.getMessage());
                }
            }
            cursor.close();
        }
        return fhisList;
    }

    /**
     * LIKE is given the hex form with no wildcards, so the whole column value must match, and
     * SQLite's LIKE ignores ASCII case, so upper- and lower-case hex digits both match.
     */
    public List<FHISConfig> createConfigBySSID(String ssid) {
        List<FHISConfig> fhisList = new ArrayList<FHISConfig>();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("fhis_v2_config");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = { "blob_val", "blob_id", };

        String hexSSID = StringUtils.asciiToHex(ssid);
        Cursor cursor = queryBuilder.query(db, projection, "ssid like ?", new String[] { hexSSID }, null, null, null);
        String jsonBlob = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    jsonBlob = new String(cursor.getBlob(cursor.getColumnIndex("blob_val")), "UTF-8");
                    long blobId = cursor.getLong(cursor.getColumnIndex("blob_id"));
                    // Several rows can share a blob_id, and this scan keeps only the first valid
                    // config per ID. A blob that parsed with zero actions is never added, so a
                    // later row with that ID is parsed again.
                    boolean exist = false;
                    Iterator<FHISConfig> it = fhisList.iterator();
                    while (it.hasNext()) {
                        FHISConfig conf = it.next();
                        if (conf.blobId == blobId) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        FHISConfig fhisConfig = FHISConfig.parseJson(blobId, jsonBlob, FHISConfig.ConfigSource.SSID);
                        if (fhisConfig.allActions.size() > 0) {
                            ConnectionLogger.info("SMC.FHIS2DBHelper", "Found blob through SSID");
                            fhisList.add(fhisConfig);
                        } else {
                            ConnectionLogger.error("SMC.FHIS2DBHelper", "Found invalid blob for ", ssid);
                        }
                    }
                } catch(Exception ex) {
                    ConnectionLogger.error("SMC.FHIS2DBHelper", ex.getMessage());
                }
            }
            cursor.close();
        }

        return fhisList;
    }

    /**
     * Reads only the first fhis_version row. An empty table or a failed query leaves the defaults
     * and gives &fhisv2.1=0.V0, while id 3, delimiter .V and version 12 give &fhisv2.1=3.V12.
     */
    public String getVersion() {
        int version = 0;
        int id = 0;
        String delimiter = ".V";
        synchronized(LOCK)
        {
            String query = "select * from fhis_version";
            Cursor cursor = null;
            try
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(cursor.getColumnIndex("id"));
                        delimiter = cursor.getString(cursor.getColumnIndex("delimiter"));
                        version = cursor.getInt(cursor.getColumnIndex("version"));
                    }
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                ConnectionLogger.error(TAG, e.getMessage());
            }
        }
        StringBuilder fragment = new StringBuilder("&fhisv2.1=");
        fragment.append(id);
        fragment.append(delimiter);
        fragment.append(version);
        return fragment.toString();
    }

    /**
     * Version 1 with onCreate and onUpgrade that only log, so no tables are created here. The
     * lookups depend on the file already holding them, which is what checkFhisTable tests after
     * provisioning.
     */
    public static class Fhis2OpenHelper extends SQLiteOpenHelper {

        public Fhis2OpenHelper(Context context) {
            super(context, FHIS2_CACHE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            ConnectionLogger.debug(TAG, "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            ConnectionLogger.info(TAG, "onUpgrade");
        }
    }

    /**
     * Other events are ignored and leave the subscription in place. The cast relies on only
     * OMProvisionEvent being delivered, matching the class it was subscribed for.
     */
    private class ProvisionEventSubscriber extends EventListener {
        @Override
        public void onEvent(OMEvent omEvent) {
            OMProvisionEvent event = (OMProvisionEvent)omEvent;
            if (event.provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED &&
                    event.provisionResult == ProvisionManager.ProvisionResult.SUCCESS &&
                    !event.upgradeFlow) {
                try {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    if (!checkFhisTable(db)) {
                        ConnectionLogger.info(TAG, "FHIS2 Table not present after activation! Triggering delayed update");
                        scheduleDelayedUpdate();
                    } else {
                        ConnectionLogger.info(TAG, "FHIS2 table present");
                    }

                    // Unsubscribing after the first qualifying event makes the table check run
                    // once. If the check throws, this line is skipped and the next qualifying
                    // event tries again.
                    EventCenter.getInstance().unsubscribe(profileCallback);
                } catch(Exception ex) {
                    ConnectionLogger.error(TAG, ex.getMessage());
                }
            }
        }
    }
}
