/*
 * Holds one speed test: its times, mode, URI, transport, mobile id and scan count; its latency,
 * packet loss, and upload and download speeds, times and rates; and optional mobile, network and
 * location records. fromJson reads each value from a short key and builds through
 * SpeedRecordBuilder, and the array overload applies it to each entry. getJSONObject writes the
 * same keys but leaves out each speed, time and rate that is not positive, so -1 on the builder
 * marks a direction that was not measured. SessionRecord reads its "spds" entries through
 * fromJson.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class SpeedRecord extends Record2 {
    /**
     * Final measurement fields are fixed at construction, while the nested records and scanCount
     * below can be reassigned.
     */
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

    public static SpeedRecord fromJson(JSONObject jsonRecord) {
        // A null object yields null. optJSONObject gives such a null for a non-object array entry.
        if (jsonRecord == null) {
            return null;
        }
        // The cast relies on RecordUtils.createRecord(29) returning a SpeedRecordBuilder.
        SpeedRecordBuilder speedRecordBuilder = (SpeedRecordBuilder) RecordUtils.createRecord(29);
        speedRecordBuilder.startTime = jsonRecord.optLong("st");
        speedRecordBuilder.endTime = jsonRecord.optLong("et");
        speedRecordBuilder.testMode = jsonRecord.optString("md");
        speedRecordBuilder.mobileId = jsonRecord.optInt("m");
        speedRecordBuilder.transport = jsonRecord.optInt("tp");
        speedRecordBuilder.scanCount = jsonRecord.optInt("sc");
        speedRecordBuilder.uri = jsonRecord.optString("ur");
        speedRecordBuilder.latency = jsonRecord.optDouble("l");
        speedRecordBuilder.packetLoss = jsonRecord.optInt("pl");
        // For a missing key, optDouble gives NaN, which replaces the builder's -1.0. NaN > 0.0 is
        // false, so getJSONObject still leaves the value out. A missing time reads as 0 through
        // optLong and is left out the same way.
        speedRecordBuilder.uploadSpeed = jsonRecord.optDouble("ups");
        speedRecordBuilder.downloadSpeed = jsonRecord.optDouble("dss");
        speedRecordBuilder.uploadTime = jsonRecord.optLong("upt");
        speedRecordBuilder.downloadTime = jsonRecord.optLong("dst");
        speedRecordBuilder.downlinkRate = jsonRecord.optDouble("ds");
        speedRecordBuilder.uplinkRate = jsonRecord.optDouble("up");
        speedRecordBuilder.mobile = MobileRecord.fromJson(jsonRecord.optJSONObject("mb"));
        speedRecordBuilder.network = NetworkRecord.fromJson(jsonRecord.optJSONObject("net"));
        speedRecordBuilder.gps = GeoRecord.fromJson(jsonRecord.optJSONObject("gp"));
        // The marker argument is null, and the constructor does not read it.
        return new SpeedRecord(speedRecordBuilder, null);
    }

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
     * Returns null for a null or empty array; non-object entries become null elements.
     */
    public static List<SpeedRecord> fromJson(JSONArray jsonRecords) {
        if (jsonRecords == null || jsonRecords.length() <= 0) {
            return null;
        }
        ArrayList records = new ArrayList();
        for (int i = 0; i < jsonRecords.length(); i++) {
            records.add(fromJson(jsonRecords.optJSONObject(i)));
        }
        return records;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("st", this.startTime);
            jo.put("md", this.testMode);
            jo.put("m", this.mobileId);
            jo.put("tp", this.transport);
            jo.put("sc", this.scanCount);
            jo.put("ur", this.uri);
            if (this.mobile != null) {
                jo.put("mb", this.mobile.getJSONObject());
            }
            if (this.network != null) {
                jo.put("net", this.network.getJSONObject());
            }
            if (this.gps != null) {
                jo.put("gp", this.gps.getJSONObject());
            }
            // Latency and packet loss are always written, unlike the measurements below.
            jo.put("l", this.latency);
            jo.put("pl", this.packetLoss);
            // Only positive values are written. Example: a test that measured download only keeps
            // uploadSpeed, uploadTime and uplinkRate at -1, so "dss", "dst" and "ds" appear but
            // "ups", "upt" and "up" do not.
            if (this.uploadSpeed > 0.0d) {
                jo.put("ups", this.uploadSpeed);
            }
            if (this.downloadSpeed > 0.0d) {
                jo.put("dss", this.downloadSpeed);
            }
            if (this.uploadTime > 0) {
                jo.put("upt", this.uploadTime);
            }
            if (this.downloadTime > 0) {
                jo.put("dst", this.downloadTime);
            }
            if (this.downlinkRate > 0.0d) {
                jo.put("ds", this.downlinkRate);
            }
            if (this.uplinkRate > 0.0d) {
                jo.put("up", this.uplinkRate);
            }
            // On a JSONException the error is logged, and the keys already put stay in the
            // returned object.
            jo.put("et", this.endTime);
        } catch (JSONException e) {
            Logger2.error("SpeedRecord", "JSONException:", e.getMessage());
        }
        return jo;
    }

    /**
     * The six measurement fields default to -1, so a direction left unset is not written to the
     * JSON.
     */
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
        public double downloadSpeed = -1.0;
        public long downloadTime = -1;
        public double uploadSpeed = -1.0;
        public long uploadTime = -1;
        public double uplinkRate = -1.0;
        public double downlinkRate = -1.0;
    }
}
