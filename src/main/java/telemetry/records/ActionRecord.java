/*
 * Carries an action type string and a JSON array of actions, copied from an ActionRecordBuilder
 * and written out under the keys "actionType" and "actions".
 */
package telemetry.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.device.state.Logger2;

public class ActionRecord extends Record2 {
    public String actionType;
    public JSONArray actions;

    /**
     * The marker argument is not read, so callers may pass null.
     */
    public ActionRecord(ActionRecordBuilder actionRecordBuilder, AccessPointMarker marker) {
        super(actionRecordBuilder);
        this.actionType = actionRecordBuilder.actionType;
        this.actions = actionRecordBuilder.actions;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        // A null actionType or actions removes its key instead of writing null. A JSONException is
        // logged and the partial object is returned.
        try {
            jo.put("actionType", this.actionType);
            jo.put("actions", this.actions);
        } catch (JSONException e) {
            Logger2.error("SMC.ActionRecord", e.getMessage());
        }
        return jo;
    }

    public static class ActionRecordBuilder extends Record2.RecordBuilder {
        public String actionType;
        public JSONArray actions;
    }
}
