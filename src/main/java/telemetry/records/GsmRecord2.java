/*
 * Pairs a GSM signal record and a cell identity record with a timestamp and nests them under "sig"
 * and "it", delegating each part to that class's own fromJson and getJSONObject.
 */
package telemetry.records;

import app.device.state.Logger2;
import app.demeter.RecordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GsmRecord2 extends CdmaBaseRecord {
    // GSM
    public GsmSignalRecord signal;
    public GsmIdentityRecord cellIdentity;

    public GsmRecord2(GsmRecordBuilder builder) {
        super(builder);
        signal = builder.signal;
        cellIdentity = builder.cellIdentity;
    }

    public static GsmRecord2 fromJson(JSONObject j) {
        if (j != null) {
            // Returns null for null input. An absent "sig" or "it" makes optJSONObject return
            // null, and the nested fromJson then returns null for that part.
            GsmRecordBuilder b = (GsmRecordBuilder) RecordUtils.createRecord(23);
            b.timestamp = j.optLong("t");
            b.signal = GsmSignalRecord.fromJson(j.optJSONObject("sig"));
            b.cellIdentity = GsmIdentityRecord.fromJson(j.optJSONObject("it"));
            return new GsmRecord2(b);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("t", timestamp);
            // GsmIdentityRecord.getJSONObject can return null, and org.json drops a key put with
            // null, so "it" is then absent and reads back as a null cellIdentity.
            if (cellIdentity != null)
                j.put("it", cellIdentity.getJSONObject());
            if (signal != null)
                j.put("sig", signal.getJSONObject());
        } catch (JSONException e) {
            Logger2.error("OM.GSMRecord", "Exception:", e.getMessage());
        }
        return j;
    }

    public static class GsmRecordBuilder extends CdmaBaseRecordBuilder {
        public GsmSignalRecord signal;
        public GsmIdentityRecord cellIdentity;
    }
}
