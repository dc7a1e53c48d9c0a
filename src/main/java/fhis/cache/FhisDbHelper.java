/*
 * Reads the older FHIS cache in fhis.sqlite. getFhisData picks the best config row for an exact
 * SSID, and parseBlob turns its JSON into an FhisData of footprint regexes and action steps.
 * getVersion formats the fhis_version row as a query-string fragment. Both database reads hold
 * LOCK, and one shared instance comes from getInstance.
 */
package fhis.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import logging.connection.ConnectionLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhisDbHelper
{
    public FhisOpenHelper dbHelper;
    public static FhisDbHelper instance;

    private static final String fhis_config = "&fhisv2=";
    private static final String TAG = "SMC.FHISDBHelper";

    /**
     * Serializes getFhisData and getVersion; it is distinct from Fhis2DbHelper.LOCK.
     */
    public static final Object LOCK = new Object();

    // Helper class for creating the cache database
    public static class FhisOpenHelper extends SQLiteOpenHelper
    {

        /**
         * Database version 1, and onCreate and onUpgrade only log, so the queries rely on
         * fhis.sqlite already holding fhis_config and fhis_version.
         */
        public FhisOpenHelper(Context context)
        {
            super(context, "fhis.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            ConnectionLogger.debug("SMC.FHISDBHelper", "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            ConnectionLogger.info("SMC.FHISDBHelper", new Object[] { "onUpgrade" });
        }
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized FhisDbHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new FhisDbHelper(context);
        return instance;
    }

    public FhisDbHelper(Context context)
    {
        dbHelper = new FhisOpenHelper(context);
    }

    /**
     * Expects footprints entries {regex, actionid} and actions entries {id, actionType, action,
     * optional response, method, respregex}. For a duplicate regex or action ID, the first
     * occurrence wins. A null blob returns null. A JSONException, such as a missing required key,
     * is logged, and whatever was filled so far is returned; with no actions array, actionMap
     * stays empty but regexMap is kept.
     */
    public final FhisData parseBlob(String blob)
    {
        FhisData fhisData = null;
        if (blob != null)
        {
            ConnectionLogger.debug("SMC.FHISDBHelper", new Object[] { "blob=", blob });
            fhisData = new FhisData();
            try
            {
                JSONObject jsonBlob = new JSONObject(blob);
                JSONArray jsonFootprints = jsonBlob.getJSONArray("footprints");
                if (jsonFootprints != null)
                {
                    for (int i = 0; i < jsonFootprints.length(); i++)
                    {
                        JSONObject footprint = jsonFootprints.getJSONObject(i);
                        if (footprint != null)
                        {
                            String regex = footprint.getString("regex");
                            String actionId = footprint.getString("actionid");
                            if (regex != null && fhisData.regexMap.containsKey(regex) == false)
                                fhisData.regexMap.put(regex, actionId);
                        }
                    }
                }
                JSONArray jsonActions = jsonBlob.getJSONArray("actions");
                if (jsonActions != null)
                {
                    for (int i = 0; i < jsonActions.length(); i++)
                    {
                        String id = null;
                        FhisAction action = null;
                        JSONObject jsonAction = jsonActions.getJSONObject(i);
                        if (jsonAction != null)
                        {
                            id = jsonAction.getString("id");
                            String actionType = jsonAction.getString("actionType");
                            String actionScript = jsonAction.getString("action");
                            FhisActionResponse actionResponse = null;
                            JSONObject jsonResponse = jsonAction.optJSONObject("response");
                            if (jsonResponse != null)
                            {
                                String responseType = jsonResponse.getString("type");
                                String responseRegex = jsonResponse.getString("regex");
                                // optString gives an empty string for a missing key, hence the
                                // length checks below.
                                String responseSuccessAction = jsonResponse.optString("success");
                                String responseFailureAction = jsonResponse.optString("failure");
                                // A response that names neither a success nor a failure action
                                // rejects the whole blob, dropping the footprints and actions
                                // already read.
                                if ((responseSuccessAction == null || responseSuccessAction.length() == 0) &&
                                        (responseFailureAction == null || responseFailureAction.length() == 0))
                                {
                                    // handling for invalid JSON
                                    ConnectionLogger.error("SMC.FHISDBHelper", new Object[] { "No actionID for both success and failure! Something is wrong with the FHISDB!"});
                                    return null;
                                }
                                actionResponse =
                                        new FhisActionResponse(responseType, responseRegex, responseSuccessAction, responseFailureAction);
                            }
                            // Both keys are optional and become empty strings when absent.
                            String method = jsonAction.optString("method");
                            String responseRegex = jsonAction.optString("respregex");
                            action = new FhisAction(actionType, actionScript, actionResponse, method, responseRegex);
                        }
                        // A later action with an id already in the map is dropped.
                        if (id != null && !fhisData.actionMap.containsKey(id))
                            fhisData.actionMap.put(id, action);
                    }
                }
            }
            catch (JSONException e)
            {
                ConnectionLogger.error("SMC.FHISDBHelper", new Object[] { "JSONException:  parseFHISJsonBlob(data = ", blob, ")" });
            }
        }
        return fhisData;
    }

    /**
     * Selects rows for this exact SSID with level at most 2, highest level first, and parses only
     * the first; rows at levels 1, 2 and 3 yield the level-2 config. No match returns null. If
     * parseBlob rejects the blob, setting config throws, and the exception is logged as a warning
     * before null is returned.
     */
    public FhisData getFhisData(String ssid)
    {
        FhisData fhisData = null;
        String jsFhisData = null;
        synchronized (LOCK)
        {
            try
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("fhis_config");

                String[] projection = { "config" };
                String selection = "ssid = ? AND level <= ?";
                String[] selectionArgs = { ssid, String.valueOf(2) };
                String sortOrder = "level DESC";
                Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        jsFhisData = cursor.getString(cursor.getColumnIndex("config"));
                        fhisData = parseBlob(jsFhisData);
                        fhisData.config = jsFhisData;
                        ConnectionLogger.debug("SMC.FHISDBHelper", new Object[] { "jsFhisData=", fhisData.toString() });
                    }
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                ConnectionLogger.warn("SMC.FHISDBHelper", e.getMessage());
            }
        }
        return fhisData;
    }

    /**
     * Same fhis_version read as the v2.1 helper but with the &fhisv2= prefix. An empty table gives
     * &fhisv2=0.V0, and id 5, delimiter .V and version 7 give &fhisv2=5.V7.
     */
    public String getVersion()
    {
        int id = 0;
        int version = 0;
        String delimiter = ".V";

        synchronized (LOCK)
        {
            String query = "select * from fhis_version";
            Cursor cursor = null;
            try
            {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(query, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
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

        StringBuilder valueString = new StringBuilder();
        valueString.append(fhis_config);
        valueString.append(id);
        valueString.append(delimiter);
        valueString.append(version);
        return valueString.toString();
    }
}
