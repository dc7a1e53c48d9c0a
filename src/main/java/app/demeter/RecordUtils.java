package app.demeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.fendatro.smartconnect.ISMCLoggerCallback;
import com.sollevel.events.OMForceCollectLogsEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.geofence.GeofencePoi;
import app.log.LogType;
import app.wlan.types.AccessType;
import auth.AuthRecord;
import storage.logs.LogArchiveTask;
import telemetry.records.ActiveRecord;
import telemetry.records.ActiveStartRecord;
import telemetry.records.AmIOnAttemptsRecord;
import telemetry.records.AmIOnRecord;
import telemetry.records.AppRecord;
import telemetry.records.AssociationRecord;
import telemetry.records.AuthAttemptRecord;
import telemetry.records.CdmaIdentityRecord;
import telemetry.records.CdmaRecord;
import telemetry.records.CdmaSignalRecord;
import telemetry.records.CellIdentityRecord;
import telemetry.records.CellUsageRecord;
import telemetry.records.DeviceRecord;
import telemetry.records.FlightInfoRecord;
import telemetry.records.GeoRecord;
import telemetry.records.GsmIdentityRecord;
import telemetry.records.GsmRecord;
import telemetry.records.GsmRecord2;
import telemetry.records.GsmSignalRecord;
import telemetry.records.HeartBeatRecord;
import telemetry.records.InActiveRecord;
import telemetry.records.IpStackRecord;
import telemetry.records.LteIdentityRecord;
import telemetry.records.LteSignalRecord;
import telemetry.records.MobileRecord;
import telemetry.records.NetworkRecord;
import telemetry.records.NetworkRecordList;
import telemetry.records.PageSourceRecord;
import telemetry.records.ScanRecord;
import telemetry.records.SessionRecord;
import telemetry.records.SignalRecord;
import telemetry.records.SpeedRecord;
import telemetry.records.UsageRecord;
import telemetry.records.VpnRecord;
import telemetry.records.WcdmaRecord;
import telemetry.records.WiFiUsageRecord;

/**
 * Shared helpers of the Demeter records: the record builder factory, the "demeter_usage_pref" and
 * "oaa_pref" stores, log helpers, small HTTP and geometry helpers.
 */
public final class RecordUtils {
    public static final String TAG = "OM.RecordUtils";
    public static final String USAGE_PREF = "demeter_usage_pref";
    public static final String OAA_PREF = "oaa_pref";

    public static Context appContext;
    public static Context serviceContext;
    /** Activation transaction id, set by incrementActivationCount. */
    public static String logTag = "";
    /** Thread tag passed to Logger2.log. */
    public static String logTarget = "";
    /** Network characterization transaction id, set by incrementNetworkCharCount. */
    public static String networkCharTag = "";

    private RecordUtils() {
    }

    /**
     * Returns a new builder for the record type number, as the records' fromJson and the record
     * factories cast it. Unknown numbers give null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createRecord(int type) {
        Object b;
        switch (type) {
            case 0: b = new DeviceRecord.DeviceRecordBuilder(); break;
            case 1: b = new GeoRecord.GeoRecordBuilder(); break;
            case 2: b = new ActiveRecord.ActiveRecordBuilder(); break;
            case 3: b = new AmIOnRecord.AmIOnRecordBuilder(); break;
            case 4: b = new AmIOnAttemptsRecord.AmIOnAttemptsRecordBuilder(); break;
            case 5: b = new AssociationRecord.AssociationRecordBuilder(); break;
            case 6: b = new IpStackRecord.IpStackRecordBuilder(); break;
            case 7: b = new NetworkRecord.NetworkRecordBuilder(); break;
            case 8: b = new PageSourceRecord.PageSourceRecordBuilder(); break;
            case 9: b = new telemetry.records.AuthRecord.AuthRecordBuilder(); break;
            case 10: b = new AuthAttemptRecord.AuthAttemptRecordBuilder(); break;
            case 11: b = new ActiveStartRecord.ActiveStartRecordBuilder(); break;
            case 12: b = new ScanRecord.ScanRecordBuilder(); break;
            case 13: b = new NetworkRecordList.NetworkRecordListBuilder(); break;
            case 14: b = new InActiveRecord.InActiveRecordBuilder(); break;
            case 15: b = new GsmIdentityRecord.GsmIdentityRecordBuilder(); break;
            case 16: b = new GsmSignalRecord.GsmSignalRecordBuilder(); break;
            case 17: b = new CdmaIdentityRecord.CdmaIdentityRecordBuilder(); break;
            case 18: b = new CdmaSignalRecord.CdmaSignalRecordBuilder(); break;
            case 19: b = new LteIdentityRecord.LteIdentityRecordBuilder(); break;
            case 20: b = new LteSignalRecord.LteSignalRecordBuilder(); break;
            case 21: b = new CellIdentityRecord.CellIdentityRecordBuilder(); break;
            case 22: b = new SignalRecord.SignalRecordBuilder(); break;
            case 23: b = new GsmRecord2.GsmRecordBuilder(); break;
            case 24: b = new GsmRecord.GsmRecordBuilder(); break;
            case 25: b = new WcdmaRecord.WcdmaRecordBuilder(); break;
            case 26: b = new CdmaRecord.CdmaRecordBuilder(); break;
            case 27: b = new MobileRecord.MobileRecordBuilder(); break;
            case 29: b = new SpeedRecord.SpeedRecordBuilder(); break;
            case 30: b = new SessionRecord.SessionRecordBuilder(); break;
            case 31: b = new UsageRecord.UsageRecordBuilder(); break;
            case 32: b = new CellUsageRecord.CellUsageRecordBuilder(); break;
            case 33: b = new WiFiUsageRecord.WiFiUsageRecordBuilder(); break;
            case 34: b = new VpnRecord.VpnRecordBuilder(); break;
            case 35: b = new FlightInfoRecord.FlightInfoRecordBuilder(); break;
            case 36: b = new AppRecord.AppRecordBuilder(); break;
            case 37: b = new HeartBeatRecord.HeartBeatRecordBuilder(); break;
            default: b = null;
        }
        return (T) b;
    }

    // ---- logging -------------------------------------------------------------------------

    public static void logInfo(String tag, Object... msg) {
        Logger2.i(tag, msg);
    }

    public static void logError(String tag, Object... msg) {
        Logger2.e(tag, msg);
    }

    public static void logDebug(String tag, Object... msg) {
        Logger2.d(tag, msg);
    }

    public static void logVerbose(String tag, Object... msg) {
        Logger2.v(tag, msg);
    }

    public static void logInfoMessage(String tag, Object... msg) {
        Logger2.log(Log.INFO, tag, logTarget, msg);
    }

    public static void logDebugMessage(String tag, Object... msg) {
        Logger2.log(Log.DEBUG, tag, logTarget, msg);
    }

    public static void logErrorMessage(String tag, Object... msg) {
        Logger2.log(Log.ERROR, tag, logTarget, msg);
    }

    /** Logs the message after the log filter for the identifier has masked it. */
    public static void logFilteredRecord(int identifier, String tag, Object... msg) {
        Logger2.log(Log.INFO, tag, logTarget, AppUtils.getLogFilteredString(Logger2.getConcatenatedString(msg), identifier));
    }

    /** Logs the name of the calling method. */
    public static void logEntry() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace.length > 3) {
            StackTraceElement caller = trace[3];
            Logger2.v(caller.getClassName(), "entering", caller.getMethodName());
        }
    }

    /** Writes a network characterization line to the troubleshooting log under its id. */
    public static void logNetworkCharacterization(int level, String tag, Object[] msg) {
        Logger2.logTS(level, true, tag, networkCharTag, Logger2.getConcatenatedString(msg));
    }

    public static synchronized void incrementNetworkCharCount() {
        networkCharTag = LogType.NETWORK_CHARACTERIZATION.code + nextCount("network_char");
    }

    public static synchronized void incrementActivationCount() {
        logTag = LogType.ACTIVATION.code + nextCount("activation");
    }

    /** Counter stored in "log_pref" that wraps after 9999, as the connection counter does. */
    private static int nextCount(String key) {
        if (appContext == null) {
            return 0;
        }
        SharedPreferences sp = appContext.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        int count = sp.getInt(key, 0) + 1;
        sp.edit().putInt(key, count == 9999 ? 0 : count).commit();
        return count;
    }

    /** Asks the JSON log manager to collect the activation logs with the result as reason. */
    public static void flushActivationLogs(String reason) {
        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", reason));
    }

    /** Zips the logs on a thread of its own and tells the callback where the zip is. */
    public static void startLoggerThread(Context context, ISMCLoggerCallback callback) {
        new NamedThread(new LogArchiveTask(context, callback)).start();
    }

    /** Appends one uploaded ticket line to the ticket record file in the LOG folder. */
    public static void appendFailureRecord(String record, Context context) {
        File file = new File(context.getDir("LOG", Context.MODE_PRIVATE), "ticket_records.log");
        try (PrintWriter w = new PrintWriter(new FileWriter(file, true))) {
            w.println(Logger2.dateFormat.format(new Date()) + " " + record);
        } catch (Exception e) {
            logError(TAG, e.getMessage());
        }
    }

    /** Paths of the log zips waiting in JsonLogs/send. */
    public static List<String> getZippedLogFiles(Context context) {
        List<String> out = new ArrayList<>();
        File send = AppUtils.getSubDirectory(context, "JsonLogs", "send");
        File[] files = send == null ? null : send.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".zip")) {
                    out.add(f.getAbsolutePath());
                }
            }
        }
        return out;
    }

    // ---- demeter_usage_pref ----------------------------------------------------------------

    private static SharedPreferences usage(Context context) {
        return context.getSharedPreferences(USAGE_PREF, Context.MODE_PRIVATE);
    }

    /** The five-minute cell usage snapshot, or null. */
    public static CellUsageRecord getLastCellRecord(Context context) {
        String saved = usage(context).getString("last_cell_record", null);
        return StringUtils.isNullOrEmpty(saved) ? null : CellUsageRecord.fromJson(saved);
    }

    public static void clearLastCellRecord(Context context) {
        usage(context).edit().remove("last_cell_record").commit();
    }

    /** The stored cell usage list, or null when none is stored. */
    public static List<CellUsageRecord> getCellRecords(Context context) {
        String saved = usage(context).getString("cell_records", null);
        if (StringUtils.isNullOrEmpty(saved)) {
            return null;
        }
        try {
            return CellUsageRecord.fromJson(new JSONArray(saved));
        } catch (JSONException e) {
            logError("OM.DemeterPrefs", e.getMessage());
            return null;
        }
    }

    public static void appendCellRecord(Context context, CellUsageRecord record) {
        if (record == null) {
            return;
        }
        JSONArray arr;
        try {
            arr = new JSONArray(usage(context).getString("cell_records", "[]"));
        } catch (JSONException e) {
            arr = new JSONArray();
        }
        JSONObject json = record.getJSONObject();
        // A record without traffic has no JSON and is not kept.
        if (json == null) {
            return;
        }
        arr.put(json);
        usage(context).edit().putString("cell_records", arr.toString()).commit();
    }

    public static void clearInactiveCellularRating(Context context) {
        usage(context).edit().remove("inactive_cellular_rating").commit();
    }

    public static void saveSessionRecord(Context context, SessionRecord record) {
        usage(context).edit().putString("session_record", record.getJSONObject().toString()).commit();
    }

    public static void clearSessionRecord(Context context) {
        usage(context).edit().remove("session_record").commit();
    }

    public static void clearSessionIds(Context context) {
        usage(context).edit().remove("session_Id").remove("base_session_Id").commit();
    }

    /** The closed VPN sessions, or null when none is stored. */
    public static List<VpnRecord> getVpnRecords(Context context) {
        String saved = usage(context).getString("vpn_records", null);
        if (StringUtils.isNullOrEmpty(saved)) {
            return null;
        }
        try {
            return VpnRecord.fromJson(new JSONArray(saved));
        } catch (JSONException e) {
            logError("OM.DemeterPrefs", e.getMessage());
            return null;
        }
    }

    public static void clearVpnRecords(Context context) {
        usage(context).edit().remove("vpn_records").commit();
    }

    public static void clearLastVpnRecord(Context context) {
        usage(context).edit().remove("last_vpn_record").commit();
    }

    /** Adds the speed records to those kept in "inactive_speed_record". */
    public static void saveInactiveSpeedRecords(Context context, List<SpeedRecord> records) {
        JSONArray arr;
        try {
            arr = new JSONArray(usage(context).getString("inactive_speed_record", "[]"));
        } catch (JSONException e) {
            arr = new JSONArray();
        }
        for (SpeedRecord r : records) {
            arr.put(r.getJSONObject());
        }
        usage(context).edit().putString("inactive_speed_record", arr.toString()).commit();
    }

    // ---- oaa_pref ---------------------------------------------------------------------------

    public static String getOaaRecord(Context context) {
        return context.getSharedPreferences(OAA_PREF, Context.MODE_PRIVATE).getString("oaa_record", null);
    }

    public static boolean saveOaaRecord(Context context, String record) {
        return context.getSharedPreferences(OAA_PREF, Context.MODE_PRIVATE).edit().putString("oaa_record", record).commit();
    }

    public static String getOaaSessionStart(Context context) {
        return context.getSharedPreferences(OAA_PREF, Context.MODE_PRIVATE).getString("oaa_session_start", null);
    }

    public static void saveSessionStart(Context context, String record) {
        context.getSharedPreferences(OAA_PREF, Context.MODE_PRIVATE).edit().putString("oaa_session_start", record).apply();
    }

    /** Logs the stored OAA record from a background thread. */
    public static void runInBackground(Context context, final String record) {
        new NamedThread(new Runnable() {
            @Override
            public void run() {
                logDebug("SMC.OAA.OpenAccessAuthenticator", "stored record:", record);
            }
        }).start();
    }

    /** A session is tracked for the networks the user's account logs in to. */
    public static boolean isSessionActive(AuthRecord authRecord) {
        return authRecord != null && authRecord.enabled && authRecord.accessType != null
                && AccessType.getPremiumAuthMethods().contains(authRecord.accessType);
    }

    // ---- device -----------------------------------------------------------------------------

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // ---- geofence POI lists -----------------------------------------------------------------

    public static String wifiListToJson(List<GeofencePoi> pois) {
        JSONArray arr = new JSONArray();
        try {
            for (GeofencePoi p : pois) {
                JSONObject o = new JSONObject();
                o.put("n", p.name);
                o.put("s", p.secured);
                o.put("w", p.weight);
                o.put("h", p.hits);
                arr.put(o);
            }
        } catch (JSONException e) {
            logError(TAG, e.getMessage());
        }
        return arr.toString();
    }

    public static HashSet<GeofencePoi> parseWifiList(String json) {
        HashSet<GeofencePoi> out = new HashSet<>();
        if (StringUtils.isNullOrEmpty(json)) {
            return out;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                GeofencePoi p = new GeofencePoi(o.getString("n"), o.optBoolean("s"), o.optInt("w"));
                p.hits = o.optInt("h");
                out.add(p);
            }
        } catch (JSONException e) {
            logError(TAG, e.getMessage());
        }
        return out;
    }

    /**
     * The points radius metres north, east, south and west of the centre, as PointF(latitude,
     * longitude).
     */
    public static PointF[] circlePoints(double lat, double lng, double radius) {
        PointF[] points = new PointF[4];
        double r = radius / 6371000.0;
        double la = Math.toRadians(lat);
        double lo = Math.toRadians(lng);
        for (int i = 0; i < 4; i++) {
            double bearing = Math.toRadians(90.0 * i);
            double la2 = Math.asin(Math.sin(la) * Math.cos(r) + Math.cos(la) * Math.sin(r) * Math.cos(bearing));
            double lo2 = lo + Math.atan2(Math.sin(bearing) * Math.sin(r) * Math.cos(la),
                    Math.cos(r) - Math.sin(la) * Math.sin(la2));
            points[i] = new PointF((float) Math.toDegrees(la2), (float) Math.toDegrees(lo2));
        }
        return points;
    }

    /**
     * True when the location lies within maxKm of the centre of the geohash cell. A distance
     * beyond maxMetres (or a missing location or hash) counts as out of range.
     */
    public static boolean isWithinRange(Location location, String geoHash, double maxKm, double maxMetres) {
        if (location == null || StringUtils.isNullOrEmpty(geoHash)) {
            return false;
        }
        double[] centre = decodeGeoHash(geoHash);
        if (centre == null) {
            return false;
        }
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), centre[0], centre[1], result);
        return result[0] <= maxMetres && result[0] / 1000.0 <= maxKm;
    }

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    static double[] decodeGeoHash(String hash) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        boolean even = true;
        for (char c : hash.toLowerCase().toCharArray()) {
            int cd = BASE32.indexOf(c);
            if (cd < 0) {
                return null;
            }
            for (int mask = 16; mask > 0; mask >>= 1) {
                double[] range = even ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((cd & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        return new double[]{(lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2};
    }

    // ---- HTTP and streams -------------------------------------------------------------------

    public static String readStreamToString(InputStream in) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        reader.close();
        return sb.toString();
    }

    /** GETs the URL; the body on HTTP 200, otherwise null. */
    public static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logError(TAG, "httpGet", url, "status", conn.getResponseCode());
                return null;
            }
            return readStreamToString(conn.getInputStream());
        } catch (Exception e) {
            logError(TAG, "httpGet", url, e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GETs the URL into the file; true when HTTP 200 and the body was written. */
    public static boolean httpGetToFile(String url, String destPath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logError(TAG, "httpGetToFile", url, "status", conn.getResponseCode());
                return false;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destPath)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            logError(TAG, "httpGetToFile", url, e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
