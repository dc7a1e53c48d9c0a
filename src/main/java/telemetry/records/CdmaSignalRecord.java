/*
 * Holds CDMA and EV signal readings (strength, levels, a further EV level and a signal-to-noise
 * ratio) and maps them to short JSON keys. Values can be set through the builder's chained add
 * methods or parsed by fromJson. getJSONObject always writes all six values, with no sentinel for
 * missing readings.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class CdmaSignalRecord extends Record2 {

    /**
     * There is no add method for signalToNoiseRatio, so callers must assign that builder field
     * directly.
     */
    public static class CdmaSignalRecordBuilder extends RecordBuilder {
        public int signalStrength;
        public int evSignalStrength;
        public int signalLevel;
        public int evSignalLevel;
        public int evDbSignalLevel;
        public int signalToNoiseRatio;

        public CdmaSignalRecordBuilder() {

        }

        /**
         * Despite its parameter name, this sets the EV signal strength, not signalStrength.
         */
        public CdmaSignalRecordBuilder addEVSignalStrength(int signalStrength) {
            evSignalStrength = signalStrength;
            return this;
        }

        /**
         * Sets evDbSignalLevel, the value that is written and read under the eveci key.
         */
        public CdmaSignalRecordBuilder addEvDBSignalLevel(int signalLevel) {
            evDbSignalLevel = signalLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addEvSignalLevel(int signalLevel) {
            evSignalLevel = signalLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addSignalLevel(int signalLevel) {
            this.signalLevel = signalLevel;
            return this;
        }

        public CdmaSignalRecordBuilder addSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
            return this;
        }

        public CdmaSignalRecord build() {
            return new CdmaSignalRecord(this);
        }
    }

    public int signalStrength;
    public int evSignalStrength;
    public int signalLevel;
    public int evSignalLevel;
    public int evDbSignalLevel;
    public int signalToNoiseRatio;

    public CdmaSignalRecord(CdmaSignalRecordBuilder builder) {
        super(builder);
        this.signalStrength = builder.signalStrength;
        this.evSignalStrength = builder.evSignalStrength;
        this.signalLevel = builder.signalLevel;
        this.evSignalLevel = builder.evSignalLevel;
        this.evDbSignalLevel = builder.evDbSignalLevel;
        this.signalToNoiseRatio = builder.signalToNoiseRatio;
    }

    public static CdmaSignalRecord fromJson(JSONObject object) {
        if (object != null) {
            // Reads five keys. optInt turns any missing or non-numeric value into 0, and
            // signalToNoiseRatio keeps the builder's default of 0.
            CdmaSignalRecordBuilder builder = RecordUtils.createRecord(18);
            builder.signalStrength = object.optInt("ss");
            builder.evSignalStrength = object.optInt("evss");
            builder.signalLevel = object.optInt("ll");
            builder.evSignalLevel = object.optInt("evll");
            builder.evDbSignalLevel = object.optInt("eveci");
            return new CdmaSignalRecord(builder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        String path = "OM.CDMASignalRecord";
        JSONObject jo = new JSONObject();
        try {
            // Every field is written on each call, so a reading of 0 and a missing reading look
            // the same in the output.
            jo.put("ss", this.signalStrength);
            jo.put("ll", this.signalLevel);
            jo.put("evss", this.evSignalStrength);
            jo.put("evll", this.evSignalLevel);
            jo.put("eveci", this.evDbSignalLevel);
            jo.put("snr", this.signalToNoiseRatio);
        } catch (JSONException e) {
            Logger2.error(path, "Exception:", e.getMessage());
        }
        return jo;
    }
}
