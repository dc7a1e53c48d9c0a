/*
 * Holds one access point's SSID, BSSID, fingerprint code, signal strength and last-seen text, and
 * maps them to and from a JSON object with one- and two-letter keys. fromJson fills an
 * AccessPointRecordBuilder, and the constructor copies the builder into the record. getJSONObject
 * writes back the same keys fromJson reads. SessionRecord reads its "aps" entries through
 * fromJson.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;

public class AccessPointRecord extends Record2 {
    public String fingerprintCode;
    public long signalStrength;
    public String ssid;
    public String bssid;
    public String lastSeen;

    /**
     * Returns null for a null object, and SessionRecord keeps that as a null list entry. Missing
     * string keys read as "" through optString, and a missing "ss" reads as 0.
     */
    public static AccessPointRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord == null) {
            return null;
        }
        // createRecord(7) returns a NetworkRecordBuilder, so the builder is created directly.
        AccessPointRecordBuilder accessPointRecordBuilder = new AccessPointRecordBuilder();
        accessPointRecordBuilder.ssid = jsonRecord.optString("s");
        accessPointRecordBuilder.bssid = jsonRecord.optString("b");
        accessPointRecordBuilder.fingerprintCode = jsonRecord.optString("fc");
        accessPointRecordBuilder.signalStrength = jsonRecord.optLong("ss");
        // An empty or missing "ls" leaves the builder's lastSeen null. getJSONObject's put of a
        // null value removes the key, so no "ls" is written back.
        String lastSeen = jsonRecord.optString("ls");
        if (!StringUtils.isNullOrEmpty(lastSeen)) {
            accessPointRecordBuilder.lastSeen = lastSeen;
        }
        return new AccessPointRecord(accessPointRecordBuilder);
    }

    /**
     * Base fields go through the Record2 constructor; only the five access point fields are copied
     * here.
     */
    public AccessPointRecord(AccessPointRecordBuilder accessPointRecordBuilder) {
        super(accessPointRecordBuilder);
        this.ssid = accessPointRecordBuilder.ssid;
        this.bssid = accessPointRecordBuilder.bssid;
        this.lastSeen = accessPointRecordBuilder.lastSeen;
        this.fingerprintCode = accessPointRecordBuilder.fingerprintCode;
        this.signalStrength = accessPointRecordBuilder.signalStrength;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        // On a JSONException the error is logged, and the keys put before it stay in the returned
        // object.
        try {
            jo.put("s", this.ssid);
            jo.put("b", this.bssid);
            jo.put("ls", this.lastSeen);
            jo.put("fc", this.fingerprintCode);
            jo.put("ss", this.signalStrength);
        } catch (JSONException e) {
            Logger2.error("AccessPointRecord", "JSONException: ".concat(String.valueOf(e.getMessage())));
        }
        return jo;
    }

    public static class AccessPointRecordBuilder extends Record2.RecordBuilder {
        public String ssid;
        public String bssid;
        public String lastSeen;
        public String fingerprintCode;
        public long signalStrength;
    }
}
