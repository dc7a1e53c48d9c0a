/*
 * Represents one scan as a timestamp plus an optional network record list, location, mobile record
 * and activity-recognition record. fromJson reads each part from its key through that type's own
 * fromJson, and the constructor copies the builder. getJSONObject writes "t" and each non-null
 * part back under the same keys. SessionRecord parses its "scans" array with fromJson and writes
 * it back with getJSONObject.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class ScanRecord extends Record2 {
    public NetworkRecordList scanList;
    public ActivityRecognitionRecord activity;
    public GeoRecord gps;
    public MobileRecord mobile;

    /**
     * There is no null check, so jsonRecord must be non-null; SessionRecord skips non-object
     * entries before calling this. A missing "t" reads as 0, and a missing nested key passes null
     * to that part's fromJson.
     */
    public static ScanRecord fromJson(JSONObject jsonRecord) {
        // The cast relies on RecordUtils.createRecord(12) returning a ScanRecordBuilder.
        ScanRecordBuilder scanRecordBuilder = (ScanRecordBuilder) RecordUtils.createRecord(12);
        scanRecordBuilder.timestamp = jsonRecord.optLong("t");
        scanRecordBuilder.gps = GeoRecord.fromJson(jsonRecord.optJSONObject("gp"));
        scanRecordBuilder.mobile = MobileRecord.fromJson(jsonRecord.optJSONObject("mb"));
        scanRecordBuilder.activity = ActivityRecognitionRecord.fromJson(jsonRecord.optJSONObject("actr"));
        scanRecordBuilder.scanList = NetworkRecordList.fromJson(jsonRecord.optJSONArray("sl"));
        return new ScanRecord(scanRecordBuilder);
    }

    public ScanRecord(ScanRecordBuilder scanRecordBuilder) {
        super(scanRecordBuilder);
        this.scanList = scanRecordBuilder.scanList;
        this.gps = scanRecordBuilder.gps;
        this.mobile = scanRecordBuilder.mobile;
        this.activity = scanRecordBuilder.activity;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            // The timestamp is always written, while nested parts are left out when null.
            jo.put("t", this.timestamp);
            if (this.scanList != null) {
                jo.put("sl", this.scanList.getJSONArray());
            }
            if (this.gps != null) {
                jo.put("gp", this.gps.getJSONObject());
            }
            if (this.mobile != null) {
                jo.put("mb", this.mobile.getJSONObject());
            }
            if (this.activity != null) {
                jo.put("actr", this.activity.getJSONObject());
            }
        } catch (JSONException e) {
            Logger2.error("OM.ScanRecord", "JSONException:", e.getMessage());
        }
        return jo;
    }

    public static class ScanRecordBuilder extends Record2.RecordBuilder {
        public NetworkRecordList scanList;
        public GeoRecord gps;
        public MobileRecord mobile;
        public ActivityRecognitionRecord activity;
    }
}
