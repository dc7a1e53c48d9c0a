/*
 * Combines the steps of an authentication pass into one JSON object: an association record, a
 * check record, first-in info and a list of attempt records. Each nested record supplies its own
 * getJSONObject. Result, status code, flags and start and end times are always written.
 */
package telemetry.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class AuthRecord extends Record2 {

    public static class AuthRecordBuilder extends RecordBuilder {
        public AssociationRecord association;
        public AmIOnRecord amIOn;
        public List<AuthAttemptRecord> authAttempts;
        public FlightInfoRecord firstIn;
        public int result;
        public int statusCode;
        public int flags;
    }

    /**
     * The builder's association field is stored as associations and written
     * under assoc.
     */
    public AuthRecord(AuthRecordBuilder builder){
        super(builder);
        this.associations = builder.association;
        this.amIOn = builder.amIOn;
        this.authAttempts = builder.authAttempts;
        this.firstIn = builder.firstIn;
        this.result = builder.result;
        this.statusCode = builder.statusCode;
        this.flags = builder.flags;
    }

    public AssociationRecord associations;
    public AmIOnRecord amIOn;
    public List<AuthAttemptRecord> authAttempts;
    public FlightInfoRecord firstIn;
    public int result;
    public int statusCode;
    public int flags;

    @Override
    public JSONObject getJSONObject() {
        String path = "OM.AuthRecord";
        JSONObject jo = new JSONObject();
        // The attempts array is built before the try block. The builder gives authAttempts no
        // default list, so a caller must set one before serializing.
        JSONArray authAttemptsRec = new JSONArray();
        for(int i = 0; i < this.authAttempts.size(); i++){
            authAttemptsRec.put(authAttempts.get(i).getJSONObject());
        }
        try {
            if(this.associations != null){
                jo.put("assoc", associations.getJSONObject());
            }
            if(this.amIOn != null){
                jo.put("amion", amIOn.getJSONObject());
            }
            if(this.firstIn != null){
                jo.put("fi", firstIn.getJSONObject());
            }
            jo.put("st", startTime);
            // Unlike the nested single records, which are left out when null, atms is always
            // written, even as an empty array.
            jo.put("atms", authAttemptsRec);
            jo.put("r", result);
            jo.put("sc", statusCode);
            jo.put("fl", flags);
            jo.put("et", endTime);
        } catch (JSONException e) {
            Logger2.error(path, "JSONException:", e.getMessage());
        }
        return jo;
    }

}
