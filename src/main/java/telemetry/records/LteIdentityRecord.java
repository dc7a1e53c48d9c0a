package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.demeter.RecordUtils;

public class LteIdentityRecord extends Record2 {

    public static class LteIdentityRecordBuilder extends RecordBuilder {
        public int cellId;
        public int areaCode;
        public int countryCode;
        public int physicalCellId;
        public int trackingAreaCode;
        public int networkCode;
        public int earfcn;

        public LteIdentityRecordBuilder addAreaCode(int areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public LteIdentityRecordBuilder addCellId(int cellId) {
            this.cellId = cellId;
            return this;
        }

        public LteIdentityRecordBuilder addCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public LteIdentityRecordBuilder addEarfcn(int earfcn) {
            this.earfcn = earfcn;
            return this;
        }

        public LteIdentityRecordBuilder addNetworkCode(int networkCode) {
            this.networkCode = networkCode;
            return this;
        }

        public LteIdentityRecordBuilder addPhysicalCellId(int physicalCellId) {
            this.physicalCellId = physicalCellId;
            return this;
        }

        public LteIdentityRecordBuilder addTrackingAreaCode(int trackingAreaCode) {
            this.trackingAreaCode = trackingAreaCode;
            return this;
        }

        public LteIdentityRecord build() {
            return new LteIdentityRecord(this);
        }

    }

    public int cellId;
    public int areaCode;
    public int countryCode;
    public int networkCode;
    public int physicalCellId;
    public int trackingAreaCode;
    public int earfcn;

    public LteIdentityRecord(LteIdentityRecordBuilder b) {
        super(b);
        this.cellId = b.cellId;
        this.areaCode = b.areaCode;
        this.countryCode = b.countryCode;
        this.networkCode = b.networkCode;
        this.physicalCellId = b.physicalCellId;
        this.trackingAreaCode = b.trackingAreaCode;
        this.earfcn = b.earfcn;
    }

    /**
     * Returns null for null input. Keys missing from the JSON read as Integer.MAX_VALUE via
     * optInt, so after a round trip an omitted field stays unavailable and is not written.
     */
    public static LteIdentityRecord fromJson(JSONObject jsonIdentity) {
        if (jsonIdentity != null) {
            LteIdentityRecordBuilder identityBuilder = (LteIdentityRecordBuilder) RecordUtils.createRecord(19);
            identityBuilder.addCellId(jsonIdentity.optInt("ci", Integer.MAX_VALUE));
            identityBuilder.addAreaCode(jsonIdentity.optInt("lac", Integer.MAX_VALUE));
            identityBuilder.addCountryCode(jsonIdentity.optInt("mc", Integer.MAX_VALUE));
            identityBuilder.addNetworkCode(jsonIdentity.optInt("mn", Integer.MAX_VALUE));
            identityBuilder.addPhysicalCellId(jsonIdentity.optInt("pci", Integer.MAX_VALUE));
            identityBuilder.addTrackingAreaCode(jsonIdentity.optInt("tac", Integer.MAX_VALUE));
            identityBuilder.addEarfcn(jsonIdentity.optInt("fcn", Integer.MAX_VALUE));
            return identityBuilder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject identityjson = new JSONObject();

        try {
            if (this.cellId != Integer.MAX_VALUE)
                identityjson.put("ci", this.cellId);
            if (this.areaCode != Integer.MAX_VALUE)
                identityjson.put("lac", this.areaCode);
            if (this.countryCode != Integer.MAX_VALUE)
                identityjson.put("mc", this.countryCode);
            if (this.networkCode != Integer.MAX_VALUE)
                identityjson.put("mn", this.networkCode);
            if (this.physicalCellId != Integer.MAX_VALUE)
                identityjson.put("pci", this.physicalCellId);
            if (this.trackingAreaCode != Integer.MAX_VALUE)
                identityjson.put("tac", this.trackingAreaCode);
            if (this.earfcn != Integer.MAX_VALUE)
                identityjson.put("fcn", this.earfcn);
        } catch (JSONException e) {
            Logger2.error("OM.LteIdentityRecord", "JSONException:", e.getMessage());
        }

        // Returns null rather than an empty object. For example, with all seven fields at
        // Integer.MAX_VALUE the result is null, and a caller putting it under a key leaves that
        // key absent.
        return identityjson.length() > 0 ? identityjson : null;
    }
}
