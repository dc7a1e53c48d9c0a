/*
 * Stores a GSM cell identity as four ints, using Integer.MAX_VALUE to mark an unknown value.
 * fromJson reads absent keys as that marker and getJSONObject leaves marked fields out, so unknown
 * values survive a round trip as absent keys. Records come from build() or fromJson, both through
 * the public constructor.
 */
package telemetry.records;

import app.device.state.Logger2;
import app.demeter.RecordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GsmIdentityRecord extends Record2 {
    // GSM
    public int cellId;
    public int areaCode;
    public int countryCode;
    public int networkCode;

    public GsmIdentityRecord(GsmIdentityRecordBuilder builder) {
        super(builder);
        cellId = builder.cellId;
        areaCode = builder.areaCode;
        countryCode = builder.countryCode;
        networkCode = builder.networkCode;
    }

    /**
     * Returns null for null input. Missing keys read as MAX_VALUE, so a field left out when
     * written comes back as MAX_VALUE.
     */
    static public GsmIdentityRecord fromJson(JSONObject j) {
        if (j != null) {
            // The cast throws ClassCastException if createRecord(15) returns another builder type.
            GsmIdentityRecordBuilder b = (GsmIdentityRecordBuilder) RecordUtils.createRecord(15);
            b.cellId = j.optInt("ci", Integer.MAX_VALUE);
            b.areaCode = j.optInt("lac", Integer.MAX_VALUE);
            b.countryCode = j.optInt("mc", Integer.MAX_VALUE);
            b.networkCode = j.optInt("mn", Integer.MAX_VALUE);
            return new GsmIdentityRecord(b);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            if (cellId != Integer.MAX_VALUE)
                j.put("ci", cellId);
            if (areaCode != Integer.MAX_VALUE)
                j.put("lac", areaCode);
            if (countryCode != Integer.MAX_VALUE)
                j.put("mc", countryCode); // mobile code
            if (networkCode != Integer.MAX_VALUE)
                j.put("mn", networkCode); // network code
        } catch (JSONException e) {
            Logger2.error("OM.GSMIdentityRecord", "JSONException:", e.getMessage());
        }
        // For example, cellId 1234 with the other three at MAX_VALUE gives {"ci":1234}. With all
        // four at MAX_VALUE the object is empty and null is returned, which callers must allow
        // for.
        return j.length() > 0 ? j : null;
    }

    public static class GsmIdentityRecordBuilder extends RecordBuilder {
        /**
         * Builder fields start at 0, not MAX_VALUE, so a field never set is written as 0 rather
         * than left out.
         */
        public int cellId;
        public int areaCode;
        public int countryCode;
        public int networkCode;

        public GsmIdentityRecordBuilder addCellId(int c) {
            cellId = c;
            return this;
        }

        public GsmIdentityRecordBuilder addAreaCode(int a) {
            areaCode = a;
            return this;
        }

        public GsmIdentityRecordBuilder addCountryCode(int c) {
            countryCode = c;
            return this;
        }

        public GsmIdentityRecordBuilder addNetworkCode(int c) {
            networkCode = c;
            return this;
        }

        public GsmIdentityRecord build() {
            return new GsmIdentityRecord(this);
        }
    }
}
