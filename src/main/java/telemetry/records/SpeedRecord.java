package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class SpeedRecord extends Record2 {
    public final String uri;
    public final int transport;
    public final int packetLoss;
    public final int mobileId;
    public final String testMode;
    public final double latency;
    public final double downloadSpeed;
    public final double uploadSpeed;
    public final long downloadTime;
    public final long uploadTime;
    public final double downlinkRate;
    public final double uplinkRate;
    public MobileRecord mobile;
    public GeoRecord gps;
    public NetworkRecord network;
    public int scanCount;

    /**
     * Returns null for a null object. Missing keys read as 0 from optInt and optLong, as NaN from
     * optDouble and as "" from optString. These values replace the builder's -1 defaults.
     */
    public static SpeedRecord fromJson(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        // The cast assumes createRecord(29) returns a SpeedRecordBuilder.
        SpeedRecordBuilder speedRecordBuilder = (SpeedRecordBuilder) RecordUtils.createRecord(29);
        speedRecordBuilder.startTime = jSONObject.optLong("st");
        speedRecordBuilder.endTime = jSONObject.optLong("et");
        speedRecordBuilder.testMode = jSONObject.optString("md");
        speedRecordBuilder.mobileId = jSONObject.optInt("m");
        speedRecordBuilder.transport = jSONObject.optInt("tp");
        speedRecordBuilder.scanCount = jSONObject.optInt("sc");
        speedRecordBuilder.uri = jSONObject.optString("ur");
        speedRecordBuilder.latency = jSONObject.optDouble("l");
        speedRecordBuilder.packetLoss = jSONObject.optInt("pl");
        speedRecordBuilder.uploadSpeed = jSONObject.optDouble("ups");
        speedRecordBuilder.downloadSpeed = jSONObject.optDouble("dss");
        speedRecordBuilder.uploadTime = jSONObject.optLong("upt");
        speedRecordBuilder.downloadTime = jSONObject.optLong("dst");
        speedRecordBuilder.downlinkRate = jSONObject.optDouble("ds");
        speedRecordBuilder.uplinkRate = jSONObject.optDouble("up");
        speedRecordBuilder.mobile = MobileRecord.fromJson(jSONObject.optJSONObject("mb"));
        speedRecordBuilder.network = NetworkRecord.fromJson(jSONObject.optJSONObject("net"));
        speedRecordBuilder.gps = GeoRecord.fromJson(jSONObject.optJSONObject("gp"));
        return new SpeedRecord(speedRecordBuilder, null);
    }

    /**
     * marker is not read.
     */
    public SpeedRecord(SpeedRecordBuilder speedRecordBuilder, SessionMarker marker) {
        super(speedRecordBuilder);
        this.mobileId = speedRecordBuilder.mobileId;
        this.latency = speedRecordBuilder.latency;
        this.packetLoss = speedRecordBuilder.packetLoss;
        this.uploadSpeed = speedRecordBuilder.uploadSpeed;
        this.downloadSpeed = speedRecordBuilder.downloadSpeed;
        this.downloadTime = speedRecordBuilder.downloadTime;
        this.uploadTime = speedRecordBuilder.uploadTime;
        this.uplinkRate = speedRecordBuilder.uplinkRate;
        this.downlinkRate = speedRecordBuilder.downlinkRate;
        this.testMode = speedRecordBuilder.testMode;
        this.uri = speedRecordBuilder.uri;
        this.transport = speedRecordBuilder.transport;
        this.scanCount = speedRecordBuilder.scanCount;
        this.mobile = speedRecordBuilder.mobile;
        this.network = speedRecordBuilder.network;
        this.gps = speedRecordBuilder.gps;
    }

    /**
     * A null or empty array yields null, not an empty list. Non-object entries become null
     * elements.
     */
    public static List<SpeedRecord> fromJson(JSONArray jSONArray) {
        if (jSONArray == null || jSONArray.length() <= 0) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jSONArray.length(); i++) {
            arrayList.add(fromJson(jSONArray.optJSONObject(i)));
        }
        return arrayList;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("st", this.startTime);
            jSONObject.put("md", this.testMode);
            jSONObject.put("m", this.mobileId);
            jSONObject.put("tp", this.transport);
            jSONObject.put("sc", this.scanCount);
            jSONObject.put("ur", this.uri);
            if (this.mobile != null) {
                jSONObject.put("mb", this.mobile.getJSONObject());
            }
            if (this.network != null) {
                jSONObject.put("net", this.network.getJSONObject());
            }
            if (this.gps != null) {
                jSONObject.put("gp", this.gps.getJSONObject());
            }
            // org.json rejects NaN and infinite doubles. A NaN latency, as read from a missing
            // "l", therefore throws here, and every later key, including "et", is left out.
            jSONObject.put("l", this.latency);
            jSONObject.put("pl", this.packetLoss);
            // Only positive values are written. NaN fails every > comparison, so -1, 0 and NaN all
            // leave the key out.
            if (this.uploadSpeed > 0.0d) {
                jSONObject.put("ups", this.uploadSpeed);
            }
            if (this.downloadSpeed > 0.0d) {
                jSONObject.put("dss", this.downloadSpeed);
            }
            if (this.uploadTime > 0) {
                jSONObject.put("upt", this.uploadTime);
            }
            if (this.downloadTime > 0) {
                jSONObject.put("dst", this.downloadTime);
            }
            if (this.downlinkRate > 0.0d) {
                jSONObject.put("ds", this.downlinkRate);
            }
            if (this.uplinkRate > 0.0d) {
                jSONObject.put("up", this.uplinkRate);
            }
            jSONObject.put("et", this.endTime);
        } catch (JSONException e) {
            Logger2.error("SpeedRecord", "JSONException:", e.getMessage());
        }
        return jSONObject;
    }

    public static class SpeedRecordBuilder extends Record2.RecordBuilder {
        public int mobileId;
        public double latency;
        public int packetLoss;
        public String testMode;
        public String uri;
        public int transport;
        public int scanCount;
        public MobileRecord mobile;
        public GeoRecord gps;
        public NetworkRecord network;
        /**
         * The -1 defaults fall below the > 0 checks in getJSONObject, so measurements that were
         * never set are not written.
         */
        public double downloadSpeed = -1.0;
        public long downloadTime = -1;
        public double uploadSpeed = -1.0;
        public long uploadTime = -1;
        public double uplinkRate = -1.0;
        public double downlinkRate = -1.0;
    }
}
