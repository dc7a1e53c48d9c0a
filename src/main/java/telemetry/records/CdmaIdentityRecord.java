/*
 * Holds a CDMA cell identity (base station, network and system ids, latitude and longitude) and
 * converts it to and from JSON. Integer.MAX_VALUE is the "not available" marker on both sides.
 * fromJson stores it for missing keys, and getJSONObject skips any field holding it, returning
 * null when nothing is left.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class CdmaIdentityRecord extends Record2 {

    /**
     * These fields start at 0, not the MAX_VALUE marker, so a record made through this builder
     * writes every field it never set as 0.
     */
    public static class CdmaIdentityRecordBuilder extends RecordBuilder {
        public int baseStationId;
        public int networkId;
        public int latitude;
        public int longitude;
        public int systemId;

        public CdmaIdentityRecordBuilder() {
        }

        /**
         * Each add method sets one field and returns the builder for chaining before build().
         */
        public CdmaIdentityRecordBuilder addBaseStationId(int baseStationId) {
            this.baseStationId = baseStationId;
            return this;
        }

        public CdmaIdentityRecordBuilder addLatitude(int latitude) {
            this.latitude = latitude;
            return this;
        }

        public CdmaIdentityRecordBuilder addLongitude(int longitude) {
            this.longitude = longitude;
            return this;
        }

        public CdmaIdentityRecordBuilder addNetworkId(int networkId) {
            this.networkId = networkId;
            return this;
        }

        public CdmaIdentityRecordBuilder addSystemId(int systemId) {
            this.systemId = systemId;
            return this;
        }

        public CdmaIdentityRecord build() {
            return new CdmaIdentityRecord(this);
        }
    }

    public int baseStationId;
    public int networkId;
    public int latitude;
    public int longitude;
    public int systemId;

    public CdmaIdentityRecord(CdmaIdentityRecordBuilder builder) {
        super(builder);
        this.baseStationId = builder.baseStationId;
        this.networkId = builder.networkId;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.systemId = builder.systemId;
    }

    /**
     * Returns null for a null input. A missing key parses as Integer.MAX_VALUE, so it is
     * omitted again when written back.
     */
    public static CdmaIdentityRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord != null) {
            // The builder comes from RecordUtils.createRecord instead of the public constructor.
            // The five keys are then read with a MAX_VALUE fallback.
            CdmaIdentityRecordBuilder builder = RecordUtils.createRecord(17);
            builder.baseStationId = jsonRecord.optInt("bid", Integer.MAX_VALUE);
            builder.networkId = jsonRecord.optInt("nid", Integer.MAX_VALUE);
            builder.systemId = jsonRecord.optInt("sid", Integer.MAX_VALUE);
            builder.latitude = jsonRecord.optInt("lt", Integer.MAX_VALUE);
            builder.longitude = jsonRecord.optInt("lg", Integer.MAX_VALUE);
            return new CdmaIdentityRecord(builder);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            // Integer.MAX_VALUE marks a value that is not available
            if (this.latitude != Integer.MAX_VALUE) {
                jo.put("lt", latitude);
            }
            if (this.longitude != Integer.MAX_VALUE) {
                jo.put("lg", longitude);
            }
            if (this.baseStationId != Integer.MAX_VALUE) {
                jo.put("bid", baseStationId);
            }
            if (this.networkId != Integer.MAX_VALUE) {
                jo.put("nid", networkId);
            }
            if (this.systemId != Integer.MAX_VALUE) {
                jo.put("sid", systemId);
            }

        } catch (JSONException e) {
            Logger2.error("OM.CdmaIdentityRecord", "JSONException:", e.getMessage());
        }
        // An object with no keys becomes null. For example, a record parsed from {} has all five
        // fields at MAX_VALUE and serializes to null. {"bid":7} serializes back to {"bid":7}.
        return jo.length() <= 0 ? null : jo;
    }

}
