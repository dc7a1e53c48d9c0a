/*
 * Wraps one Wi-Fi usage record and a list of cell usage records into a single JSON object under
 * the keys "wifiusg" and "cellusg". SessionRecord builds one through UsageRecordBuilder when it
 * writes its "usg" key.
 */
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

    /**
     * The marker argument is not read, and the list is taken from the builder as is.
     */
    public UsageRecord(UsageRecordBuilder usageRecordBuilder, UsageMarker marker) {
        super(usageRecordBuilder);
        this.wifiUsage = usageRecordBuilder.wifiUsage;
        this.cellUsage = usageRecordBuilder.cellUsage;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            if (this.wifiUsage != null) {
                jo.put("wifiusg", this.wifiUsage.getJSONObject());
            }
            // Entries whose getJSONObject returns null are skipped, and "cellusg" is written only
            // when at least one entry remains.
            if (this.cellUsage != null) {
                JSONArray jsonCellUsage = new JSONArray();
                for (CellUsageRecord cellUsageRecord : this.cellUsage) {
                    JSONObject jsonCell = cellUsageRecord.getJSONObject();
                    if (jsonCell != null) {
                        jsonCellUsage.put(jsonCell);
                    }
                }
                if (jsonCellUsage.length() > 0) {
                    jo.put("cellusg", jsonCellUsage);
                }
            }
        } catch (JSONException e) {
            RecordUtils.logError("OM.UsageRecord", e.getMessage());
        }
        return jo;
    }

    public static class UsageRecordBuilder extends Record2.RecordBuilder {
        public WiFiUsageRecord wifiUsage;
        /**
         * Starts as an empty list, so callers can add entries without creating one.
         */
        public List<CellUsageRecord> cellUsage = new ArrayList<>();

        public UsageRecord build() {
            return new UsageRecord(this, null);
        }
    }
}
