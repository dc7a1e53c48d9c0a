/*
 * Holds one GSM signal sample as three ints and converts it to and from JSON under "ss", "ll" and
 * "asu". fromJson fills a builder from RecordUtils.createRecord(16) and passes it to the
 * constructor. build() offers the same path for code that sets values through the chainable add
 * methods.
 */
package telemetry.records;

import app.device.state.Logger2;
import app.demeter.RecordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GsmSignalRecord extends Record2 {
    // GSM
    public int signalStrength;
    public int signalLevel;
    public int asuSignalLevel;

    public GsmSignalRecord(GsmSignalRecordBuilder builder) {
        super(builder);
        signalStrength = builder.signalStrength;
        signalLevel = builder.signalLevel;
        asuSignalLevel = builder.asuSignalLevel;
    }

    static public GsmSignalRecord fromJson(JSONObject j) {
        if (j != null) {
            GsmSignalRecordBuilder b = (GsmSignalRecordBuilder) RecordUtils.createRecord(16);
            // Returns null for null input. Absent keys read as 0, so a missing value cannot be
            // told apart from a real 0.
            b.signalLevel = j.optInt("ll");
            b.asuSignalLevel = j.optInt("asu");
            b.signalStrength = j.optInt("ss");
            return new GsmSignalRecord(b);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            // All three values are always written, with no marker for unknown, unlike
            // GsmIdentityRecord.
            j.put("ss", signalStrength);
            j.put("ll", signalLevel);
            j.put("asu", asuSignalLevel);
        } catch (JSONException e) {
            Logger2.error("OM.GSMSignalRecord", "Exception:", e.getMessage());
        }
        return j;
    }

    public static class GsmSignalRecordBuilder extends RecordBuilder {
        public int signalStrength;
        public int signalLevel;
        public int asuSignalLevel;

        public GsmSignalRecordBuilder addSignalStrength(int s) {
            signalStrength = s;
            return this;
        }

        public GsmSignalRecordBuilder addSignalLevel(int s) {
            signalLevel = s;
            return this;
        }

        public GsmSignalRecordBuilder addAsuSignalLevel(int s) {
            asuSignalLevel = s;
            return this;
        }

        public GsmSignalRecord build() {
            return new GsmSignalRecord(this);
        }
    }
}
