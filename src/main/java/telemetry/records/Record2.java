package telemetry.records;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.sqm2.ClientUtil;

public abstract class Record2 {

    public static abstract class RecordBuilder {
        public long timestamp = 0;
        public long startTime = 0;
        public long endTime = 0;
    }

    public static String logTag = "OM.Record";
    public long timestamp;
    public long startTime;
    public long endTime;

    abstract public JSONObject getJSONObject();

    public Record2(RecordBuilder b){
        this.timestamp = b.timestamp;
        this.startTime = b.startTime;
        this.endTime = b.endTime;
    }

    /**
     * Wraps the values as {type: values}, gzips the text and returns it as single-line Base64.
     * Returns "" when type is null or getJSONObject returns null. A failed put still encodes the
     * empty wrapper.
     */
    public String toEncoded(String type) {
        if(type != null){
            JSONObject record = new JSONObject();
            JSONObject values = this.getJSONObject();

            if (values != null) {
                try {
                    // add values to root element
                    record.put(type, values);
                } catch (JSONException e) {
                    Logger2.error(logTag, "JSONException:", e.getMessage());
                }

                // Logs the uncompressed JSON at verbose level before encoding.
                Logger2.verbose(logTag, record);
                byte[] compressMessage = ClientUtil.gzipCompress(record.toString());
                String base64Text = Base64.encodeToString(compressMessage, Base64.NO_WRAP);
                return base64Text;
            }
        }
        return "";
    }
}
