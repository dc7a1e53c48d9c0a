/*
 * Holds an association step's IP-stack record, response code, signal strength and start and end
 * times, and serializes them into one JSON object.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class AssociationRecord extends Record2 {

    public static class AssociationRecordBuilder extends RecordBuilder {

        public IpStackRecord ips;
        public String responseCode;
        /**
         * -130 is the "no reading" sentinel. getJSONObject leaves out ss while the value is still
         * -130.
         */
        public int signalStrength = -130;

    }
    public IpStackRecord ips;
    public String responseCode;
    public int signalStrength;

    public AssociationRecord(AssociationRecordBuilder builder) {
        super(builder);
        this.ips = builder.ips;
        this.responseCode = builder.responseCode;
        this.signalStrength = builder.signalStrength;
    }

    @Override
    public JSONObject getJSONObject() {
        String path = "OM.AssociationRecord";
        JSONObject jo = new JSONObject();
        try {
            jo.put("st", startTime);
            if(ips != null){
                // The nested ips object appears only when an IP-stack record was set.
                jo.put("ips", ips.getJSONObject());
            }
            jo.put("et", endTime);
            // The response code is put as given, without the null-to-empty conversion used for
            // strings in other records.
            jo.put("rc", responseCode);
            if (signalStrength != -130) {
                jo.put ("ss", signalStrength);
            }

        } catch (JSONException e) {
            Logger2.error(path, "Exception:", e.getMessage());
        }
        return jo;
    }

}
