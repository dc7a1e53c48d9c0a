package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class KronosResponseRecord extends Record2 {

    public String responseData;

    /**
     * The builder adds no fields, so responseData is not set by construction.
     */
    public static class KronosResponseRecordBuilder extends RecordBuilder {}

    @Override
    public JSONObject getJSONObject() {
        JSONObject record = new JSONObject();
        try {
            record.put("st", this.startTime);
            record.put("et", this.endTime);
            // A null responseData leaves "rd" out, since org.json's put removes a key given null.
            record.put("rd", this.responseData);
        } catch (JSONException e) {
            Logger2.error("OM.KronosResponseRecord", "JSONException:", e.getMessage());
        }
        return record;
    }

    protected KronosResponseRecord() {
        super(null);
    }
}
