package telemetry.records;

import app.device.state.JsonUtils;

import org.json.JSONObject;

/**
 * Class to represent active application used by the user.
 */
public class AppRecord extends Record2 {
    /**
     * Each builder field is copied one-to-one into the record at construction, so changing the
     * builder afterwards does not change a record already built.
     */
    public static class AppRecordBuilder extends RecordBuilder {
        public String appName;
        public String activityClass;
        public String appLabel;
        public String taskName;
        public String appVersion;
        public String fileName;
        public String sourceInfo;
    }

    public String appName;
    public String activityClass;
    public String appLabel;
    public String taskName;
    public String appVersion;
    public String fileName;
    public String sourceInfo;

    public AppRecord(AppRecordBuilder b) {
        super(b);
        this.appName = b.appName;
        this.activityClass = b.activityClass;
        this.appLabel = b.appLabel;
        this.taskName = b.taskName;
        this.appVersion = b.appVersion;
        this.fileName = b.fileName;
        this.sourceInfo = b.sourceInfo;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        JsonUtils.setValue(json, "an", this.appName);
        JsonUtils.setValue(json, "ac", this.activityClass);
        JsonUtils.setValue(json, "al", this.appLabel);
        JsonUtils.setValue(json, "tn", this.taskName);
        JsonUtils.setValue(json, "av", this.appVersion);
        JsonUtils.setValue(json, "fn", fileName);
        JsonUtils.setValue(json, "si", sourceInfo);
        return json;
    }
}
