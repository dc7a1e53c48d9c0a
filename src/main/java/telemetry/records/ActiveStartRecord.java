/*
 * Describes how a connection began: network, device and scan records, a bsid, a connection state,
 * data source, connection rate, auth string, signal strength and a list of key response records,
 * serialized under short keys. Several int fields start at sentinel values (-1 or -130), and
 * getJSONObject leaves out any key whose field still holds its sentinel. The builder carries these
 * defaults, and the constructor copies them into the record.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.device.state.StringUtils;

public class ActiveStartRecord extends Record2 {

    public static class ActiveStartRecordBuilder extends RecordBuilder {
        public NetworkRecord net;
        public DeviceRecord device;
        public ScanRecord scan;
        public String bsid;
        public String connectionState;
        /**
         * These builder defaults are the sentinels that getJSONObject checks for. Set a field only
         * with a real reading; setting one back to its sentinel removes it from the JSON.
         */
        public int dataSource = -1;
        public String auth;
        /**
         * Starts as an empty list, so a builder that never touches it yields a record whose
         * key-record check finds size 0 and writes no kr.
         */
        public List<KronosResponseRecord> keyRecords = new ArrayList<>();
        public int connectionRate = -1;
        public int signalStrength = -130;

    }

    public static String TAG = "ActiveStartRecord";

    public NetworkRecord net;
    public DeviceRecord device;
    public ScanRecord scan;
    public String bsid;
    public String connectionState;
    public int dataSource = -1;
    public String auth;
    public List<KronosResponseRecord> keyRecords;
    /**
     * These record fields have no initializers of their own. The constructor takes the builder's
     * -1 and -130 defaults, which keeps the sentinel checks working.
     */
    public int connectionRate;
    public int signalStrength;


    public ActiveStartRecord (ActiveStartRecord.ActiveStartRecordBuilder b) {
        super (b);
        this.net = b.net;
        this.device = b.device;
        this.scan = b.scan;
        this.bsid = b.bsid;
        this.connectionState = b.connectionState;
        this.auth = b.auth;
        this.keyRecords = b.keyRecords;
        this.dataSource = b.dataSource;
        this.connectionRate = b.connectionRate;
        this.signalStrength = b.signalStrength;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("t", timestamp);
            if (net != null) {
                jo.put("net", net.getJSONObject());
            }



            // The bsid and the connection state are always present in the output, and a null value
            // becomes an empty string.
            jo.put("bsid", StringUtils.null2Empty(bsid));

            if(scan != null) {
                JSONObject jsonScan = scan.getJSONObject();
                jo.put("scan", jsonScan);
            }
            if(device != null) {
                jo.put("dv", device.getJSONObject());
            }
            jo.put("cs", StringUtils.null2Empty(connectionState));
            // Each optional int is compared with its sentinel. For example, a signalStrength of
            // -130 leaves out ss, while -75 writes "ss": -75.
            if (dataSource != -1) {
                jo.put("ds", dataSource);
            }

            if(connectionRate != -1) {
                jo.put("cr", connectionRate);
            }
            // The auth string is left out when it is null and also when it is empty.
            if (!StringUtils.isNullOrEmpty(auth)) {
                jo.put("auth", auth);
            }
            if (signalStrength != -130) {
                jo.put ("ss", signalStrength);
            }

            // The kr array keeps the list's iteration order and is added only when at least one
            // key record exists.
            if (keyRecords.size() > 0) {
                Iterator<KronosResponseRecord> iter = keyRecords.iterator();
                JSONArray ja = new JSONArray();
                while (iter.hasNext()) {
                    KronosResponseRecord krr = iter.next();
                    ja.put(krr.getJSONObject());
                }
                jo.put ("kr", ja);
            }

        } catch (JSONException e) {
            Logger2.error(TAG, "Exception:", e.getMessage());
        }
        return jo;
    }
}
