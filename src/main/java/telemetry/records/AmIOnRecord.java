/*
 * Summarizes a series of attempt records with a result code, a reason string and start and end
 * times. Each attempt is serialized through its own getJSONObject.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.device.state.StringUtils;

public class AmIOnRecord extends Record2 {

    public static class AmIOnRecordBuilder extends RecordBuilder {
        /**
         * The builder starts with an empty, mutable list. The record holds the same list
         * reference, not a copy.
         */
        public List<AmIOnAttemptsRecord> attempts = new ArrayList<>();
        public int result;
        public String reason;
    }
    public static String TAG = "OM.AmIOnRecord";
    public List<AmIOnAttemptsRecord> attempts;
    public int result;
    public String reason;

    public AmIOnRecord(AmIOnRecordBuilder builder) {
        super(builder);
        this.attempts = builder.attempts;
        this.result = builder.result;
        this.reason = builder.reason;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("st", startTime);
            // The atms array follows list order and is left out when the list is null or empty.
            if(attempts != null && attempts.size() > 0){
                JSONArray amions = new JSONArray();
                for(int i = 0; i < attempts.size(); i++){
                    amions.put(attempts.get(i).getJSONObject());
                }
                jo.put("atms", amions);
            }
            // The result and end time are always written. A null reason becomes an empty string
            // under ct.
            jo.put("r", result);
            jo.put("ct", StringUtils.null2Empty(reason));
            jo.put("et", endTime);
        } catch (JSONException e) {
            Logger2.error(TAG, "JSONException:", e.getMessage());
        }
        return jo;
    }

}
