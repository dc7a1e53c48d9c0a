/*
 * Records cellular byte and packet counts for one carrier and radio type over a start-to-end
 * interval. It parses these from JSON strings or arrays and writes them back under the same keys.
 * parseBuilder does the key-by-key reading for both fromJson overloads. getJSONObject returns null
 * for a record that moved no bytes in either direction, so callers must handle a null object.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;
import app.device.state.StringUtils;

public class CellUsageRecord extends Record2 {

    public static class CellUsageRecordBuilder extends RecordBuilder {
        public long rxBytes;
        public long txBytes;
        public long rxCount;
        public long txCount;
        public String carrier;
        public String radioType;

        public CellUsageRecordBuilder() {
        }

        public CellUsageRecord build() {
            return new CellUsageRecord(this);
        }

    }

    public long rxBytes;
    public long txBytes;
    public long rxCount;
    public long txCount;
    public String carrier;
    public String radioType;

    public CellUsageRecord(CellUsageRecordBuilder builder) {
        super(builder);
        this.rxBytes = builder.rxBytes;
        this.txBytes = builder.txBytes;
        this.rxCount = builder.rxCount;
        this.txCount = builder.txCount;
        this.carrier = builder.carrier;
        this.radioType = builder.radioType;
    }

    /**
     * The input must be non-null. Missing keys become an empty string for carrier and radio type
     * and 0 for the counters and times. The timestamp is not read.
     */
    public static CellUsageRecordBuilder parseBuilder(JSONObject jObj) {
        CellUsageRecordBuilder rec = RecordUtils.createRecord(32);

        rec.carrier = jObj.optString("car");
        rec.radioType = jObj.optString("rt");
        rec.rxBytes = jObj.optLong("rxb");
        rec.txBytes = jObj.optLong("txb");
        rec.rxCount = jObj.optLong("rxc");
        rec.txCount = jObj.optLong("txc");
        rec.startTime = jObj.optLong("st");
        rec.endTime = jObj.optLong("et");
        return rec;
    }

    @Override
    public Object clone() {
        CellUsageRecordBuilder builder = new CellUsageRecordBuilder();
        builder.rxBytes = rxBytes;
        builder.txBytes = txBytes;
        builder.rxCount = rxCount;
        builder.txCount = txCount;
        builder.radioType = radioType;
        builder.carrier = carrier;
        builder.timestamp = timestamp;
        builder.startTime = startTime;
        builder.endTime = endTime;
        return new CellUsageRecord(builder);
    }

    /**
     * A null or empty string returns null, and malformed JSON is logged and also returns null, so
     * callers cannot tell the two cases apart.
     */
    public static CellUsageRecord fromJson(String jsonRecord) {
        if (!StringUtils.isNullOrEmpty(jsonRecord)) {
            try {
                return parseBuilder(new JSONObject(jsonRecord)).build();
            } catch (JSONException e) {
                RecordUtils.logError("OM.CellUsageRecord", e.getMessage());
            }
        }
        return null;
    }

    /**
     * A null or empty array returns null rather than an empty list. Otherwise each element becomes
     * one record, in array order.
     */
    public static List<CellUsageRecord> fromJson(JSONArray jsonRecord) {
        if (jsonRecord != null && jsonRecord.length() > 0) {
            List<CellUsageRecord> records = new ArrayList<>();
            for (int i = 0; i < jsonRecord.length(); i++) {
                JSONObject currentRec = jsonRecord.optJSONObject(i);
                records.add(parseBuilder(currentRec).build());
            }
            return records;
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        // A record counts as empty only when both byte counts are 0 or below. With rxBytes=0 and
        // txBytes=0 this returns null. With rxBytes=0 and txBytes=512 it returns the full object.
        if (this.txBytes <= 0 && this.rxBytes <= 0) {
            return null;
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("st", startTime);
            jo.put("et", endTime);
            jo.put("rxb", rxBytes);
            jo.put("txb", txBytes);
            jo.put("rxc", rxCount);
            jo.put("txc", txCount);
            jo.put("car", carrier);
            jo.put("rt", radioType);
        } catch (JSONException e) {
            RecordUtils.logError("OM.CellUsageRecord", e.getMessage());
        }
        return jo;
    }

    /**
     * The start time, the same value that is written under st.
     */
    public long getStartTimeStamp() {
        return startTime;
    }

}
