/*
 * Holds a timestamp, a signal record and a cell identity record, extending CdmaBaseRecord.
 * fromJson reads "t", "sig" and "it" through SignalRecord.fromJson and
 * CellIdentityRecord.fromJson. getJSONObject writes the same keys back, skipping null parts.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class WcdmaRecord extends CdmaBaseRecord {
    public SignalRecord signal;
    public CellIdentityRecord identity;

    public static WcdmaRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord == null) {
            return null;
        }
        // The cast relies on RecordUtils.createRecord(25) returning a WcdmaRecordBuilder.
        WcdmaRecordBuilder wcdmaRecordBuilder = (WcdmaRecordBuilder) RecordUtils.createRecord(25);
        wcdmaRecordBuilder.timestamp = jsonRecord.optLong("t");
        wcdmaRecordBuilder.signal = SignalRecord.fromJson(jsonRecord.optJSONObject("sig"));
        // A missing "it" gives null here. A present "it" whose seven keys are all missing gives a
        // record whose getJSONObject returns null.
        wcdmaRecordBuilder.identity = CellIdentityRecord.fromJson(jsonRecord.optJSONObject("it"));
        return new WcdmaRecord(wcdmaRecordBuilder);
    }

    public WcdmaRecord(WcdmaRecordBuilder wcdmaRecordBuilder) {
        super(wcdmaRecordBuilder);
        this.signal = wcdmaRecordBuilder.signal;
        this.identity = wcdmaRecordBuilder.identity;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("t", this.timestamp);
            if (this.identity != null) {
                // If the identity serializes to null, put removes "it" rather than writing null.
                jo.put("it", this.identity.getJSONObject());
            }
            if (this.signal != null) {
                jo.put("sig", this.signal.getJSONObject());
            }
        } catch (JSONException e) {
            Logger2.error("OM.WcdmaRecord", "Exception:", e.getMessage());
        }
        return jo;
    }

    public static class WcdmaRecordBuilder extends CdmaBaseRecordBuilder {
        public SignalRecord signal;
        public CellIdentityRecord identity;
    }
}
