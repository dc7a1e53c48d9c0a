/*
 * Converts an activity-recognition result (a moving flag plus a list of activity records) to and
 * from JSON. fromJson reads the act array, mv, et and t into a builder, and getJSONObject writes
 * the same keys back. A round trip keeps the activities, times and moving flag, although mv always
 * comes back in its integer form.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.connection.ConnectionLogger;

public class ActivityRecognitionRecord extends Record2 {

    public static class ActivityRecognitionRecordBuilder extends RecordBuilder {
        public boolean isMoving;
        public List<ActivityRecord> activities = new ArrayList<>();

        /**
         * Null records are silently dropped, so fromJson can pass the result of
         * ActivityRecord.fromJson for each array slot without checking it. The builder is returned
         * for chaining.
         */
        public ActivityRecognitionRecordBuilder addRecord(ActivityRecord record) {
            if (null != record) {
                this.activities.add(record);
            }
            return this;
        }

        public ActivityRecognitionRecord build() {
            return new ActivityRecognitionRecord(this);
        }
    }

    public static String TAG = "ActivityRecognitionRecord";
    public boolean isMoving;
    public List<ActivityRecord> activities;

    public ActivityRecognitionRecord(ActivityRecognitionRecordBuilder builder) {
        super(builder);
        this.isMoving = builder.isMoving;
        this.activities = builder.activities;
    }

    public static ActivityRecognitionRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord != null) {
            ActivityRecognitionRecordBuilder builder = new ActivityRecognitionRecordBuilder();

            // A missing or non-array act key gives null from optJSONArray and skips the loop,
            // leaving the builder's empty list in place.
            JSONArray jsonActivities = jsonRecord.optJSONArray("act");
            if (jsonActivities != null && jsonActivities.length() > 0) {
                for (int i = 0; i < jsonActivities.length(); i++) {
                    builder.addRecord(ActivityRecord.fromJson(jsonActivities.optJSONObject(i)));
                }
            }
            // Accepts either encoding of mv. For {"mv":1}, optInt gives 1 and the result is true.
            // For {"mv":true}, optInt gives 0 but optBoolean gives true. A missing key gives
            // false.
            builder.isMoving = jsonRecord.optInt("mv") != 0 || jsonRecord.optBoolean("mv");
            builder.endTime = jsonRecord.optLong("et");
            builder.timestamp = jsonRecord.optLong("t");
            return new ActivityRecognitionRecord(builder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("t", timestamp);
            // The flag is always written as 1 or 0, never as a boolean, whichever form fromJson
            // read.
            jo.put("mv", isMoving?1:0);
            jo.put("et", endTime);

            JSONArray jsonActivities = new JSONArray();
            for (int i = 0; i < activities.size(); i++) {
                jsonActivities.put(activities.get(i).getJSONObject());
            }
            // The act key is written even when the list is empty, as an empty array.
            jo.put("act", jsonActivities);
        } catch (JSONException e) {
            ConnectionLogger.error(TAG, "JSONException:", e.getMessage());
        }
        return jo;
    }
}
