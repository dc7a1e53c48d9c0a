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
    public int radioAccess = -1;
    public int dataRoaming;

    /**
     * Reads the shape written by getJSONObject. A non-null list replaces the parsed "cellusg"
     * entries, but only when a "usg" object is present. list2 replaces "vpns" only when it is
     * non-empty. "dr" is not read, so dataRoaming stays 0.
     */
    public static SessionRecord fromJson(JSONObject jSONObject, List<CellUsageRecord> list, List<VpnRecord> list2) {
        ArrayList arrayList;
        ArrayList arrayList2;
        ArrayList arrayList3;
        // The cast assumes createRecord(30) returns a SessionRecordBuilder.
        SessionRecordBuilder sessionRecordBuilder = (SessionRecordBuilder) RecordUtils.createRecord(30);
        sessionRecordBuilder.startTime = jSONObject.optLong("st");
        sessionRecordBuilder.endTime = jSONObject.optLong("et");
        // optString yields an empty string when "bsid" is absent, never null.
        sessionRecordBuilder.baseStationId = jSONObject.optString("bsid");
        // getInt throws on a missing or non-numeric "ra". The catch leaves the builder default of
        // -1, which getJSONObject then omits.
        try {
            sessionRecordBuilder.radioAccess = jSONObject.getInt("ra");
        } catch (JSONException e) {
        }
        sessionRecordBuilder.network = NetworkRecord.fromJson(jSONObject.optJSONObject("net"));
        JSONArray optJSONArray = jSONObject.optJSONArray("scans");
        // A missing or empty array becomes null, not an empty list. getJSONObject writes nothing
        // for null, so an absent key stays absent after a round trip.
        if (optJSONArray == null || optJSONArray.length() <= 0) {
            arrayList = null;
        } else {
            ArrayList arrayList4 = new ArrayList();
            for (int i = 0; i < optJSONArray.length(); i++) {
                arrayList4.add(ScanRecord.fromJson(optJSONArray.optJSONObject(i)));
            }
            arrayList = arrayList4;
        }
        sessionRecordBuilder.scans = arrayList;
        // SpeedRecord.fromJson returns null for non-object entries, so this list can hold null
        // elements; the same holds for access points below.
        JSONArray optJSONArray2 = jSONObject.optJSONArray("spds");
        if (optJSONArray2 == null || optJSONArray2.length() <= 0) {
            arrayList2 = null;
        } else {
            ArrayList arrayList5 = new ArrayList();
            for (int i2 = 0; i2 < optJSONArray2.length(); i2++) {
                arrayList5.add(SpeedRecord.fromJson(optJSONArray2.optJSONObject(i2)));
            }
            arrayList2 = arrayList5;
        }
        sessionRecordBuilder.speedTests = arrayList2;
        JSONArray optJSONArray3 = jSONObject.optJSONArray("aps");
        if (optJSONArray3 == null || optJSONArray3.length() <= 0) {
            arrayList3 = null;
        } else {
            arrayList3 = new ArrayList();
            for (int i3 = 0; i3 < optJSONArray3.length(); i3++) {
                arrayList3.add(AccessPointRecord.fromJson(optJSONArray3.optJSONObject(i3)));
            }
        }
        sessionRecordBuilder.accessPoints = arrayList3;
        JSONObject optJSONObject = jSONObject.optJSONObject("usg");
        if (optJSONObject != null) {
            sessionRecordBuilder.wifiUsage = WiFiUsageRecord.fromJson(optJSONObject.optJSONObject("wifiusg"));
            // A caller-supplied list wins even when it is empty. Parsed entries are used only when
            // list is null.
            sessionRecordBuilder.cellUsage = list == null ? CellUsageRecord.fromJson(optJSONObject.optJSONArray("cellusg")) : list;
        }
        if (list2 == null || list2.size() == 0) {
            JSONArray optJSONArray4 = jSONObject.optJSONArray("vpns");
            if (optJSONArray4 != null && optJSONArray4.length() > 0) {
                ArrayList arrayList6 = new ArrayList();
                for (int i4 = 0; i4 < optJSONArray4.length(); i4++) {
                    JSONObject optJSONObject2 = optJSONArray4.optJSONObject(i4);
                    // VpnRecord.fromJson calls methods on its argument directly, so non-object
                    // entries are skipped here.
                    if (optJSONObject2 != null) {
                        arrayList6.add(VpnRecord.fromJson(optJSONObject2));
                    }
                }
                // When the array is present but holds no objects, vpns becomes an empty list
                // rather than null.
                sessionRecordBuilder.vpns = arrayList6;
            }
        } else {
            sessionRecordBuilder.vpns = list2;
        }
        sessionRecordBuilder.device = DeviceRecord.fromJson(jSONObject.optJSONObject("dv"));
        sessionRecordBuilder.gps = GeoRecord.fromJson(jSONObject.optJSONObject("gp"));
        return sessionRecordBuilder.build();
    }

    /**
     * Copies references only, so the record shares each list with the builder. marker is not read.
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
        // Output keys mirror those read by fromJson. Empty lists are omitted just like null ones,
        // and "dr" and "et" are always written.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("st", this.startTime);
            if (this.network != null) {
                jSONObject.put("net", this.network.getJSONObject());
            }
            // org.json removes the key when put is given null, so a null baseStationId leaves
            // "bsid" out.
            jSONObject.put("bsid", this.baseStationId);
            if (this.scans != null) {
                JSONArray jSONArray = new JSONArray();
                for (int i = 0; i < this.scans.size(); i++) {
                    jSONArray.put(this.scans.get(i).getJSONObject());
                }
                if (jSONArray.length() > 0) {
                    jSONObject.put("scans", jSONArray);
                }
            }
            if (this.speedTests != null) {
                JSONArray jSONArray2 = new JSONArray();
                for (int i2 = 0; i2 < this.speedTests.size(); i2++) {
                    if (this.speedTests.get(i2) != null) {
                        jSONArray2.put(this.speedTests.get(i2).getJSONObject());
                    }
                }
                if (jSONArray2.length() > 0) {
                    jSONObject.put("spds", jSONArray2);
                }
            }
            if (this.radioAccess != -1) {
                jSONObject.put("ra", this.radioAccess);
            }
            if (!(this.wifiUsage == null && this.cellUsage == null)) {
                // Both usage parts are nested under "usg", the shape fromJson reads back. The cast
                // assumes createRecord(31) returns a UsageRecordBuilder.
                UsageRecord.UsageRecordBuilder usageRecordBuilder = (UsageRecord.UsageRecordBuilder) RecordUtils.createRecord(31);
                if (this.wifiUsage != null) {
                    usageRecordBuilder.wifiUsage = this.wifiUsage;
                }
                if (this.cellUsage != null) {
                    // Relies on the builder's list being non-null, which its field initialiser
                    // provides. addAll copies the entries, so this.cellUsage itself is not handed
                    // over.
                    usageRecordBuilder.cellUsage.addAll(this.cellUsage);
                }
                jSONObject.put("usg", usageRecordBuilder.build().getJSONObject());
            }
            if (!(this.vpns == null || this.vpns.size() <= 0)) {
                JSONArray jSONArray3 = new JSONArray();
                for (VpnRecord vpnRecord : this.vpns) {
                    jSONArray3.put(vpnRecord.getJSONObject());
                }
                jSONObject.put("vpns", jSONArray3);
            }
            if (this.device != null) {
                jSONObject.put("dv", this.device.getJSONObject());
            }
            if (this.gps != null) {
                jSONObject.put("gp", this.gps.getJSONObject());
            }
            if (!(this.accessPoints == null || this.accessPoints.size() <= 0)) {
                JSONArray jSONArray4 = new JSONArray();
                for (AccessPointRecord accessPointRecord : this.accessPoints) {
                    if (accessPointRecord != null) {
                        jSONArray4.put(accessPointRecord.getJSONObject());
                    }
                }
                jSONObject.put("aps", jSONArray4);
            }
            jSONObject.put("dr", this.dataRoaming);
            jSONObject.put("et", this.endTime);
        } catch (JSONException e) {
            RecordUtils.logError("SessionRecord", "JSONException", e.getMessage());
        }
        return jSONObject;
    }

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
