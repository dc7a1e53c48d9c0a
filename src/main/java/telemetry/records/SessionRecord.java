/*
 * Gathers everything recorded over one session: start and end times, a base station id, radio
 * access type, network, device and location, and lists of scans, speed tests, access points, usage
 * and VPNs. fromJson rebuilds a record from the object getJSONObject writes, passing each nested
 * key to that type's fromJson, and finishes with SessionRecordBuilder.build. getJSONObject writes
 * only non-null and non-empty parts, and wraps Wi-Fi and cell usage in a UsageRecord under "usg".
 * Empty lists come back from fromJson as null, and -1 in radioAccess means no value.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;

public class SessionRecord extends Record2 {
    public NetworkRecord network;
    public GeoRecord gps;
    public List<ScanRecord> scans;
    public List<SpeedRecord> speedTests;
    public List<AccessPointRecord> accessPoints;
    public String baseStationId;
    public DeviceRecord device;
    public WiFiUsageRecord wifiUsage;
    public List<CellUsageRecord> cellUsage;
    public List<VpnRecord> vpns;
    /**
     * -1 means unset, and getJSONObject then leaves out "ra".
     */
    public int radioAccess = -1;
    public int dataRoaming;

    /**
     * Reads the shape written by getJSONObject. A non-null cellUsage replaces the parsed "cellusg"
     * entries, but only when a "usg" object is present. vpns replaces "vpns" only when it is
     * non-empty. "dr" is not read, so dataRoaming stays 0.
     */
    public static SessionRecord fromJson(JSONObject jsonRecord, List<CellUsageRecord> cellUsage, List<VpnRecord> vpns) {
        ArrayList scans;
        ArrayList speedTests;
        ArrayList accessPoints;
        // The cast relies on RecordUtils.createRecord(30) returning a SessionRecordBuilder. Fields
        // not set below keep the builder's defaults.
        SessionRecordBuilder sessionRecordBuilder = (SessionRecordBuilder) RecordUtils.createRecord(30);
        sessionRecordBuilder.startTime = jsonRecord.optLong("st");
        sessionRecordBuilder.endTime = jsonRecord.optLong("et");
        // A missing "bsid" reads as an empty string, not null.
        sessionRecordBuilder.baseStationId = jsonRecord.optString("bsid");
        try {
            // getInt throws when "ra" is missing or not numeric, and the empty catch keeps the
            // builder's -1. optInt would have given 0 instead, and "ra": 0 would then appear on
            // the next write.
            sessionRecordBuilder.radioAccess = jsonRecord.getInt("ra");
        } catch (JSONException e) {
        }
        sessionRecordBuilder.network = NetworkRecord.fromJson(jsonRecord.optJSONObject("net"));
        JSONArray jsonScans = jsonRecord.optJSONArray("scans");
        // A missing or empty array becomes null rather than an empty list. This matches
        // getJSONObject, which never writes an empty "scans" array.
        if (jsonScans == null || jsonScans.length() <= 0) {
            scans = null;
        } else {
            ArrayList parsedScans = new ArrayList();
            for (int i = 0; i < jsonScans.length(); i++) {
                JSONObject jsonScan = jsonScans.optJSONObject(i);
                // ScanRecord.fromJson needs an object, so non-object entries are skipped.
                if (jsonScan != null) {
                    parsedScans.add(ScanRecord.fromJson(jsonScan));
                }
            }
            scans = parsedScans;
        }
        sessionRecordBuilder.scans = scans;
        JSONArray jsonSpeedTests = jsonRecord.optJSONArray("spds");
        if (jsonSpeedTests == null || jsonSpeedTests.length() <= 0) {
            speedTests = null;
        } else {
            ArrayList parsedSpeedTests = new ArrayList();
            for (int i = 0; i < jsonSpeedTests.length(); i++) {
                // Non-object entries reach SpeedRecord.fromJson as null and come back null, so the
                // list can hold nulls. getJSONObject skips them.
                parsedSpeedTests.add(SpeedRecord.fromJson(jsonSpeedTests.optJSONObject(i)));
            }
            speedTests = parsedSpeedTests;
        }
        sessionRecordBuilder.speedTests = speedTests;
        JSONArray jsonAccessPoints = jsonRecord.optJSONArray("aps");
        if (jsonAccessPoints == null || jsonAccessPoints.length() <= 0) {
            accessPoints = null;
        } else {
            accessPoints = new ArrayList();
            for (int i = 0; i < jsonAccessPoints.length(); i++) {
                // As with speed tests, non-object entries become null list elements, which
                // getJSONObject skips.
                accessPoints.add(AccessPointRecord.fromJson(jsonAccessPoints.optJSONObject(i)));
            }
        }
        sessionRecordBuilder.accessPoints = accessPoints;
        JSONObject jsonUsage = jsonRecord.optJSONObject("usg");
        // Without a "usg" object, both usage fields stay null and the cellUsage argument is not
        // used.
        if (jsonUsage != null) {
            sessionRecordBuilder.wifiUsage = WiFiUsageRecord.fromJson(jsonUsage.optJSONObject("wifiusg"));
            // A caller-supplied list wins even when it is empty. Parsed entries are used only when
            // cellUsage is null.
            sessionRecordBuilder.cellUsage = cellUsage == null ? CellUsageRecord.fromJson(jsonUsage.optJSONArray("cellusg")) : cellUsage;
        }
        // Non-object "vpns" entries are skipped because VpnRecord.fromJson needs an object. A
        // missing or empty array leaves vpns null.
        if (vpns == null || vpns.size() == 0) {
            JSONArray jsonVpns = jsonRecord.optJSONArray("vpns");
            if (jsonVpns != null && jsonVpns.length() > 0) {
                ArrayList parsedVpns = new ArrayList();
                for (int i = 0; i < jsonVpns.length(); i++) {
                    JSONObject jsonVpn = jsonVpns.optJSONObject(i);
                    if (jsonVpn != null) {
                        parsedVpns.add(VpnRecord.fromJson(jsonVpn));
                    }
                }
                sessionRecordBuilder.vpns = parsedVpns;
            }
        } else {
            sessionRecordBuilder.vpns = vpns;
        }
        sessionRecordBuilder.device = DeviceRecord.fromJson(jsonRecord.optJSONObject("dv"));
        sessionRecordBuilder.gps = GeoRecord.fromJson(jsonRecord.optJSONObject("gp"));
        // build passes a null marker to the constructor.
        return sessionRecordBuilder.build();
    }

    /**
     * The marker argument is not read. Every field, including radioAccess and dataRoaming, is
     * copied from the builder.
     */
    public SessionRecord(SessionRecordBuilder sessionRecordBuilder, ScanMarker marker) {
        super(sessionRecordBuilder);
        this.network = sessionRecordBuilder.network;
        this.baseStationId = sessionRecordBuilder.baseStationId;
        this.scans = sessionRecordBuilder.scans;
        this.speedTests = sessionRecordBuilder.speedTests;
        this.radioAccess = sessionRecordBuilder.radioAccess;
        this.cellUsage = sessionRecordBuilder.cellUsage;
        this.wifiUsage = sessionRecordBuilder.wifiUsage;
        this.dataRoaming = sessionRecordBuilder.dataRoaming;
        this.vpns = sessionRecordBuilder.vpns;
        this.device = sessionRecordBuilder.device;
        this.gps = sessionRecordBuilder.gps;
        this.accessPoints = sessionRecordBuilder.accessPoints;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("st", this.startTime);
            if (this.network != null) {
                jo.put("net", this.network.getJSONObject());
            }
            // A null baseStationId removes the key, so fromJson reads it back as an empty string.
            jo.put("bsid", this.baseStationId);
            if (this.scans != null) {
                JSONArray jsonScans = new JSONArray();
                for (int i = 0; i < this.scans.size(); i++) {
                    jsonScans.put(this.scans.get(i).getJSONObject());
                }
                // A non-null but empty list writes no "scans" key, so it reads back as null.
                if (jsonScans.length() > 0) {
                    jo.put("scans", jsonScans);
                }
            }
            if (this.speedTests != null) {
                JSONArray jsonSpeedTests = new JSONArray();
                for (int i = 0; i < this.speedTests.size(); i++) {
                    // Null entries, such as the ones fromJson adds for non-object items, are
                    // skipped.
                    if (this.speedTests.get(i) != null) {
                        jsonSpeedTests.put(this.speedTests.get(i).getJSONObject());
                    }
                }
                if (jsonSpeedTests.length() > 0) {
                    jo.put("spds", jsonSpeedTests);
                }
            }
            if (this.radioAccess != -1) {
                jo.put("ra", this.radioAccess);
            }
            // A "usg" object is written when either usage part is set. Example: with wifiUsage
            // null and cellUsage an empty list, the UsageRecord writes neither "wifiusg" nor
            // "cellusg", which gives "usg": {}.
            if (!(this.wifiUsage == null && this.cellUsage == null)) {
                // The cast relies on RecordUtils.createRecord(31) returning a UsageRecordBuilder.
                // That builder starts cellUsage as an empty list, so addAll can append to it
                // directly.
                UsageRecord.UsageRecordBuilder usageRecordBuilder = (UsageRecord.UsageRecordBuilder) RecordUtils.createRecord(31);
                if (this.wifiUsage != null) {
                    usageRecordBuilder.wifiUsage = this.wifiUsage;
                }
                if (this.cellUsage != null) {
                    usageRecordBuilder.cellUsage.addAll(this.cellUsage);
                }
                jo.put("usg", usageRecordBuilder.build().getJSONObject());
            }
            // VPNs are written only when the list has at least one entry.
            if (!(this.vpns == null || this.vpns.size() <= 0)) {
                JSONArray jsonVpns = new JSONArray();
                for (VpnRecord vpnRecord : this.vpns) {
                    jsonVpns.put(vpnRecord.getJSONObject());
                }
                jo.put("vpns", jsonVpns);
            }
            if (this.device != null) {
                jo.put("dv", this.device.getJSONObject());
            }
            if (this.gps != null) {
                jo.put("gp", this.gps.getJSONObject());
            }
            // The array is written whenever the list is non-empty, even if every entry is null.
            // For example, a list holding one null writes "aps": [], which fromJson reads back as
            // null.
            if (!(this.accessPoints == null || this.accessPoints.size() <= 0)) {
                JSONArray jsonAccessPoints = new JSONArray();
                for (AccessPointRecord accessPointRecord : this.accessPoints) {
                    if (accessPointRecord != null) {
                        jsonAccessPoints.put(accessPointRecord.getJSONObject());
                    }
                }
                jo.put("aps", jsonAccessPoints);
            }
            // dataRoaming is always written, including 0, and "et" closes the object.
            jo.put("dr", this.dataRoaming);
            jo.put("et", this.endTime);
        } catch (JSONException e) {
            // On a JSONException the keys already put are kept in the returned object.
            RecordUtils.logError("SessionRecord", "JSONException", e.getMessage());
        }
        return jo;
    }

    /**
     * The fields mirror SessionRecord. radioAccess defaults to -1 here as well, so a builder that
     * never sets it produces a record without "ra".
     */
    public static class SessionRecordBuilder extends Record2.RecordBuilder {
        public NetworkRecord network;
        public GeoRecord gps;
        public String baseStationId;
        public List<ScanRecord> scans;
        public List<SpeedRecord> speedTests;
        public List<AccessPointRecord> accessPoints;
        public List<CellUsageRecord> cellUsage;
        public DeviceRecord device;
        public WiFiUsageRecord wifiUsage;
        public List<VpnRecord> vpns;
        public int radioAccess = -1;
        public int dataRoaming;

        public SessionRecord build() {
            return new SessionRecord(this, null);
        }
    }
}
