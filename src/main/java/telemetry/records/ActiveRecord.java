/*
 * Gathers a start record, network and auth records, scan and speed lists, a geo record and a data
 * rate into one JSON object, asking each nested record for its own getJSONObject. The fields are
 * set on an ActiveRecordBuilder and the constructor copies them over. Nested objects are written
 * only when non-null, and the lists only when they produce at least one entry. A JSONException
 * ends serialization early, and the partly filled object is still returned.
 */
package telemetry.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class ActiveRecord extends Record2 {

    public static class ActiveRecordBuilder extends RecordBuilder {
        public ActiveStartRecord start;
        public NetworkRecord net;
        public AuthRecord auth;
        public List<ScanRecord> scans;
        public GeoRecord gp;
        public List<SpeedRecord> speeds;
        /**
         * Only -1 suppresses the dr key, but an int field starts at 0, so dr is written as 0
         * unless a caller sets -1 explicitly.
         */
        public int dataRate;
    }

    public static String TAG = "OM.ActiveRecord";
    public ActiveStartRecord start;
    public NetworkRecord net;
    public AuthRecord auth;
    public List<ScanRecord> scans;
    public GeoRecord gp;
    public List<SpeedRecord> speeds;
    public int dataRate;

    public ActiveRecord (ActiveRecordBuilder b) {
        super (b);
        this.start = b.start;
        this.net = b.net;
        this.auth = b.auth;
        this.scans = b.scans;
        this.gp = b.gp;
        this.speeds = b.speeds;
        this.dataRate = b.dataRate;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject ();
        try {
            if (start != null) {
                jo.put ("start", start.getJSONObject());
            }
            if (net != null) {
                jo.put ("net", net.getJSONObject());
            }
            if (auth != null) {
                jo.put ("auth", auth.getJSONObject());
            }
            // A non-null but empty speeds list builds an empty array and then leaves out spds, so
            // readers see the same result as for null.
            if (speeds != null) {
                JSONArray ja = new JSONArray();
                for (SpeedRecord sr : speeds) {
                    ja.put (sr.getJSONObject());
                }
                if (ja.length() > 0) {
                    jo.put ("spds", ja);
                }
            }
            if (gp != null) {
                jo.put ("gp", gp.getJSONObject());
            }
            if (dataRate != -1) {
                jo.put ("dr", dataRate);
            }
            // A null scans list is logged as an error but does not stop serialization. An empty
            // list simply omits the scans key.
            if(scans != null) {
                JSONArray scanRecs = new JSONArray();
                for(int i = 0; i < scans.size(); i++){
                    scanRecs.put(scans.get(i).getJSONObject());
                }
                if (scanRecs.length() > 0) {
                    jo.put ("scans", scanRecs);
                }
            } else {
                Logger2.error(TAG, "scan records null");
            }
            // The end time is written last and on every path, unless an earlier put has already
            // thrown.
            jo.put("et", endTime);
        } catch (JSONException e) {
            Logger2.error(TAG, "JSONException:", e.getMessage());
        }
        return jo;
    }
}
