package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;

public class ActivityRecord extends Record2 {
    public static class ActivityRecordBuilder extends RecordBuilder {
        public int dataActivity;
        public int callForwarding;
    }

    public static String activityTag = "OM.ActivityRecord";
    public int dataActivity;
    public int callForwarding;

    public ActivityRecord(ActivityRecordBuilder a) {
        super(a);
        dataActivity = a.dataActivity;
        callForwarding = a.callForwarding;
    }

    public static ActivityRecord fromJson(JSONObject jsonActivity) {
        if (jsonActivity != null) {
            // The builder is created directly instead of through RecordUtils.createRecord.
            ActivityRecordBuilder activityBuilder = new ActivityRecordBuilder();
            // Missing keys read as 0. The timestamp is not carried, because the output never
            // includes it.
            activityBuilder.dataActivity = jsonActivity.optInt("da");
            activityBuilder.callForwarding = jsonActivity.optInt("cf");
            return new ActivityRecord(activityBuilder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        // Only "da" and "cf" are written, and both always, as 0 when unset.
        JSONObject activityJson = new JSONObject();

        try {
            activityJson.put("da", this.dataActivity);
            activityJson.put("cf", this.callForwarding);
        } catch (JSONException e) {
            RecordUtils.logError(activityTag, "JSONException:", e.getMessage());
        }
        return activityJson;
    }
}
