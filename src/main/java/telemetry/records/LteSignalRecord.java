package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.demeter.RecordUtils;

public class LteSignalRecord extends Record2 {

    public static class LteSignalRecordBuilder extends RecordBuilder {
        public int signalStrength;
        public int signalLevel;
        public int asuSignalLevel;
        public int rsrpLevel;
        public int rsrqLevel;
        public int rssnrLevel;

        public LteSignalRecordBuilder addAsuSignalLevel(int asuSignalLevel) {
            this.asuSignalLevel = asuSignalLevel;
            return this;
        }

        public LteSignalRecordBuilder addRsrpLevel(int rsrpLevel) {
            this.rsrpLevel = rsrpLevel;
            return this;
        }

        public LteSignalRecordBuilder addRsrqLevel(int rsrqLevel) {
            this.rsrqLevel = rsrqLevel;
            return this;
        }

        public LteSignalRecordBuilder addRssnrLevel(int rssnrLevel) {
            this.rssnrLevel = rssnrLevel;
            return this;
        }

        public LteSignalRecordBuilder addSignalLevel(int signalLevel) {
            this.signalLevel = signalLevel;
            return this;
        }

        public LteSignalRecordBuilder addSignalStrength(int signalStrength) {
            this.signalStrength = signalStrength;
            return this;
        }

        public LteSignalRecord build() {
            return new LteSignalRecord(this);
        }
    }

    public int signalStrength;
    public int signalLevel;
    public int asuSignalLevel;
    public int rsrpLevel;
    public int rsrqLevel;
    public int rssnrLevel;

    public LteSignalRecord(LteSignalRecordBuilder b) {
        super(b);
        this.signalStrength = b.signalStrength;
        this.signalLevel = b.signalLevel;
        this.asuSignalLevel = b.asuSignalLevel;
        this.rsrpLevel = b.rsrpLevel;
        this.rsrqLevel = b.rsrqLevel;
        this.rssnrLevel = b.rssnrLevel;
    }

    /**
     * Returns null for null input. Keys missing from the JSON read as 0, so a round trip never
     * restores an unset value other than 0.
     */
    public static LteSignalRecord fromJson(JSONObject jsonSignal) {
        if (jsonSignal != null) {
            LteSignalRecordBuilder sigBuilder = (LteSignalRecordBuilder) RecordUtils.createRecord(20);
            sigBuilder.addSignalLevel(jsonSignal.optInt("ll"));
            sigBuilder.addAsuSignalLevel(jsonSignal.optInt("asu"));
            sigBuilder.addSignalStrength(jsonSignal.optInt("ss"));
            sigBuilder.addRsrpLevel(jsonSignal.optInt("rsrp"));
            sigBuilder.addRsrqLevel(jsonSignal.optInt("rsrq"));
            sigBuilder.addRssnrLevel(jsonSignal.optInt("rssnr"));
            return sigBuilder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject signaljson = new JSONObject();

        try {
            signaljson.put("ss", this.signalStrength);
            signaljson.put("ll", this.signalLevel);
            signaljson.put("asu", this.asuSignalLevel);
            signaljson.put("rsrp", this.rsrpLevel);
            signaljson.put("rsrq", this.rsrqLevel);
            signaljson.put("rssnr", this.rssnrLevel);

        } catch (JSONException e) {
            Logger2.error("OM.LteSignalRecord", "Exception:", e.getMessage());
        }

        return signaljson;
    }

}
