package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;

public class UsageRecord extends Record2 {
    public WiFiUsageRecord wifiUsage;
    public List<CellUsageRecord> cellUsage;

    public UsageRecord(UsageRecordBuilder usageRecordBuilder, UsageMarker marker) {
        super(usageRecordBuilder);
        this.wifiUsage = usageRecordBuilder.wifiUsage;
        this.cellUsage = usageRecordBuilder.cellUsage;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jSONObject = new JSONObject();
        try {
            if (this.wifiUsage != null) {
                jSONObject.put("wifiusg", this.wifiUsage.getJSONObject());
            }
            if (this.cellUsage != null) {
                JSONArray jSONArray = new JSONArray();
                for (CellUsageRecord cellUsageRecord : this.cellUsage) {
                    JSONObject jSONObject2 = cellUsageRecord.getJSONObject();
                    if (jSONObject2 != null) {
                        jSONArray.put(jSONObject2);
                    }
                }
                if (jSONArray.length() > 0) {
                    jSONObject.put("cellusg", jSONArray);
                }
            }
        } catch (JSONException e) {
            RecordUtils.logError("OM.UsageRecord", e.getMessage());
        }
        return jSONObject;
    }

    public static class UsageRecordBuilder extends Record2.RecordBuilder {
        public WiFiUsageRecord wifiUsage;
        /**
         * Starts as an empty list so callers can addAll without a null check;
         * SessionRecord.getJSONObject relies on this.
         */
        public List<CellUsageRecord> cellUsage = new ArrayList<>();

        public UsageRecord build() {
            return new UsageRecord(this, null);
        }
    }
}
