/*
 * Holds a generic signal reading (strength, level and ASU level) and converts it to and from JSON
 * under the keys ss, ll and asu. Values can come from the builder's chained add methods or from
 * fromJson.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class SignalRecord extends Record2 {

    public static class SignalRecordBuilder extends RecordBuilder {
        public int signalStrength;
        public int signalLevel;
        public int asuSignalLevel;

        /**
         * Each add method sets one field and returns the builder so the calls can be chained
         * before build().
         */
        public SignalRecordBuilder addAsuSignalLevel(int asuSignalLevel) {
            this.asuSignalLevel = asuSignalLevel;
            return this;
        }

        public SignalRecordBuilder addSignalLevel(int signalLevel) {
            this.signalLevel = signalLevel;
            return this;
        }

        public SignalRecordBuilder addSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
            return this;
        }

        public SignalRecord build() {
            return new SignalRecord(this);
        }
    }

    public int signalStrength;
    public int signalLevel;
    public int asuSignalLevel;

    public SignalRecord(SignalRecordBuilder builder) {
        super(builder);
        this.signalStrength = builder.signalStrength;
        this.signalLevel = builder.signalLevel;
        this.asuSignalLevel = builder.asuSignalLevel;
    }

    public static SignalRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord != null) {
            // The builder comes from RecordUtils.createRecord. optInt makes any missing key 0, and
            // fromJson returns null only for a null input.
            SignalRecordBuilder builder = RecordUtils.createRecord(22);
            builder.signalLevel = jsonRecord.optInt("ll"); // signalLevel
            builder.asuSignalLevel = jsonRecord.optInt("asu"); // asuSignalLevel
            builder.signalStrength = jsonRecord.optInt("ss"); // signalStrength
            return new SignalRecord(builder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        String path = "OM.ScanRecord";
        JSONObject jo = new JSONObject();
        try {
            // All three keys are always written, so a value parsed from a missing key comes back
            // out as 0.
            jo.put("ss", signalStrength);
            jo.put("ll", signalLevel);
            jo.put("asu", asuSignalLevel);
        } catch (JSONException e) {
            Logger2.error(path, "Exception:", e.getMessage());
        }
        return jo;
    }
}
