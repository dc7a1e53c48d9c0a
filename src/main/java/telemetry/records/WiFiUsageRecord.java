/*
 * Holds received and transmitted Wi-Fi byte counts and converts them to and from JSON under rxb
 * and txb.
 */
package telemetry.records;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;

public class WiFiUsageRecord extends Record2 {

    public static class WiFiUsageRecordBuilder extends RecordBuilder {
        public long rxBytes;
        public long txBytes;

    }

    public long rxBytes;
    public long txBytes;

    public WiFiUsageRecord (WiFiUsageRecordBuilder builder) {
        super(builder);
        this.rxBytes = builder.rxBytes;
        this.txBytes = builder.txBytes;
    }

    public static WiFiUsageRecord fromJson(JSONObject record) {
        if (record != null) {
            WiFiUsageRecordBuilder builder = RecordUtils.createRecord(33);
            // A missing key parses as 0. A null object gives a null record rather than an empty
            // one.
            builder.rxBytes = record.optLong("rxb");
            builder.txBytes = record.optLong("txb");
            return new WiFiUsageRecord(builder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rxb", rxBytes);
            jsonObject.put("txb", txBytes);
        } catch (JSONException e) {
            // Errors here go straight to the Android log, not through Logger2.
            Log.e("OM.WiFiUsageRecord", e.getMessage());
        }
        return jsonObject;
    }
}
