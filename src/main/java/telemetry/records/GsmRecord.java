package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.demeter.RecordUtils;

public class GsmRecord extends CdmaBaseRecord {

    public static class GsmRecordBuilder extends CdmaBaseRecordBuilder {
        public LteSignalRecord signalRecord;
        public LteIdentityRecord identityRecord;
    }

    public LteSignalRecord signalRecord;
    public LteIdentityRecord identityRecord;

    public GsmRecord(GsmRecordBuilder g) {
        super(g);
        signalRecord = g.signalRecord;
        identityRecord = g.identityRecord;
    }

    /**
     * Returns null for null input. A missing or non-object "sig" or "it" leaves that sub-record
     * null, because optJSONObject yields null and both fromJson methods return null for it.
     */
    public static GsmRecord fromJson(JSONObject jsonGsmRecord) {
        if (jsonGsmRecord != null) {
            GsmRecordBuilder b = (GsmRecordBuilder) RecordUtils.createRecord(24);
            b.timestamp = jsonGsmRecord.optLong("t");
            b.signalRecord = LteSignalRecord.fromJson(jsonGsmRecord.optJSONObject("sig"));
            b.identityRecord = LteIdentityRecord.fromJson(jsonGsmRecord.optJSONObject("it"));
            return new GsmRecord(b);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject gsmJson = new JSONObject();
        try {
            // "t" is always written. Sub-records are added only when non-null.
            gsmJson.put("t", this.timestamp);
            if (this.identityRecord != null) {
                // The identity JSON can be null when every field is unavailable, and then "it" is
                // left out.
                gsmJson.put("it", this.identityRecord.getJSONObject());
            }

            if (this.signalRecord != null) {
                gsmJson.put("sig", this.signalRecord.getJSONObject());
            }
        } catch (JSONException e) {
            Logger2.error("OM.GSMRecord", "Exception:", e.getMessage());
        }

        return gsmJson;
    }
}
