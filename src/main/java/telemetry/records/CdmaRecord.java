/*
 * Pairs a CDMA signal record with a CDMA identity record under a timestamp, parsing both from
 * nested JSON and writing them back. The nested conversion is delegated to each record's own
 * fromJson and getJSONObject.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class CdmaRecord extends CdmaBaseRecord {

    public static class CdmaRecordBuilder extends CdmaBaseRecordBuilder {
        public CdmaSignalRecord cdmaSignal;
        public CdmaIdentityRecord identity;
    }

    public CdmaSignalRecord cdmaSignal;
    public CdmaIdentityRecord identity;

    public CdmaRecord(CdmaRecordBuilder builder) {
        super(builder);
        this.cdmaSignal = builder.cdmaSignal;
        this.identity = builder.identity;
    }

    public static CdmaRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord != null) {
            // A missing sig or it key makes optJSONObject return null. Each nested fromJson then
            // returns null, so the field stays unset.
            CdmaRecordBuilder builder = RecordUtils.createRecord(26);
            builder.timestamp = jsonRecord.optLong("t");
            builder.cdmaSignal = CdmaSignalRecord.fromJson(jsonRecord.optJSONObject("sig"));
            builder.identity = CdmaIdentityRecord.fromJson(jsonRecord.optJSONObject("it"));
            return new CdmaRecord(builder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        String path = "OM.CDMARecord";
        JSONObject jo = new JSONObject();
        try {
            // The timestamp is always written. The nested it and sig objects are written only when
            // their records are non-null.
            jo.put("t", timestamp);
            if (this.identity != null) {
                jo.put("it", identity.getJSONObject());
            }

            if (this.cdmaSignal != null) {
                jo.put("sig", cdmaSignal.getJSONObject());
            }

        } catch (JSONException e) {
            Logger2.error(path, "Exception:", e.getMessage());
        }
        return jo;
    }
}
