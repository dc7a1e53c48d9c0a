/*
 * Holds one curation entry, an action record, a numeric id and an optional score, and serializes
 * them into JSON.
 */
package telemetry.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class CurationRecord extends Record2 {

    public static class CurationRecordBuilder extends RecordBuilder {
        public ActionRecord block;
        public double blbId;
        /**
         * -1 means "no score", and getJSONObject leaves out sc while the value is still -1.
         */
        public int score = -1;
    }

    public ActionRecord block;
    public double blbId;
    public int score;

    public CurationRecord(CurationRecordBuilder builder){
        super(builder);
        this.block = builder.block;
        this.blbId = builder.blbId;
        this.score = builder.score;
    }

    @Override
    public JSONObject getJSONObject() {
        String path = "SMC.CurationRecord";
        JSONObject jo = new JSONObject();
        try {
            if(this.block != null){
                // The single block record is wrapped in a one-element array under blb. It is left
                // out when null.
                JSONArray curationRecords = new JSONArray();
                curationRecords.put(block.getJSONObject());
                jo.put("blb", curationRecords);
            }
            // The id is a double and is always written, as 0.0 when never set.
            jo.put("blbId", blbId);
            if(score != -1) {
                jo.put("sc", score);
            }
        } catch (JSONException e) {
            Logger2.error(path, e.getMessage());
        }
        return jo;
    }

}
