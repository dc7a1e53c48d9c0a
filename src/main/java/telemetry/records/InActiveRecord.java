package telemetry.records;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class InActiveRecord extends Record2 {
    public static class InActiveRecordBuilder extends RecordBuilder {
        public List<ScanRecord> scanRecords;
        public DeviceRecord deviceInfo;
        public List<CellUsageRecord> cellUsages;
        public List<VpnRecord> vpnRecords;
        public List<SpeedRecord> speedRecords;
        public int radioAccess;
    }

    public List<ScanRecord> scanRecords;
    public DeviceRecord deviceInfo;
    public List<CellUsageRecord> cellUsages;
    public List<VpnRecord> vpnRecords;
    public List<SpeedRecord> speedRecords;
    public int radioAccess = -1;

    /**
     * The marker argument is never read; it only sets the constructor's signature.
     */
    public InActiveRecord(InActiveRecordBuilder b, ConstructorMarker m) {
        super(b);
        this.scanRecords = b.scanRecords;
        this.deviceInfo = b.deviceInfo;
        this.cellUsages = b.cellUsages;
        this.vpnRecords = b.vpnRecords;
        this.speedRecords = b.speedRecords;
        // This overwrites the -1 field default with the builder value, whose default is 0, so "ra"
        // is written unless the builder set -1.
        this.radioAccess = b.radioAccess;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject record = new JSONObject();
        try {
            record.put("dv", this.deviceInfo.getJSONObject());
            if (this.scanRecords != null) {
                JSONArray scanArray = new JSONArray();
                for (int i = 0; i < this.scanRecords.size(); i++) {
                    JSONObject scan = this.scanRecords.get(i).getJSONObject();
                    scanArray.put(scan);
                }
                record.put("scans", scanArray);
            } else {
                // A missing scan list is logged and the "scans" key is left out.
                Logger2.error("OM.InActiveRecord", "scan records null");
            }
            if (this.radioAccess != -1)
                record.put("ra", radioAccess);

            if (this.speedRecords != null) {
                JSONArray spdArray = new JSONArray();
                for (int i = 0; i < this.speedRecords.size(); i++) {
                    JSONObject spd = this.speedRecords.get(i).getJSONObject();
                    spdArray.put(spd);
                }
                // check for non-zero length
                if (spdArray.length() > 0)
                    record.put("spds", spdArray);
            }
            if (this.cellUsages != null) {
                JSONArray cellJsonArray = new JSONArray();
                for (CellUsageRecord cusg : cellUsages) {
                    JSONObject cObj = cusg.getJSONObject();
                    if (cObj != null)
                        cellJsonArray.put(cObj);
                }
                // check for non-zero length
                if (cellJsonArray.length() > 0) {
                    // Here cell usage is nested as {"usg": {"cellusg": [...]}}, not at top level
                    // as in HeartBeatRecord.
                    JSONObject cellUsageObject = new JSONObject();
                    cellUsageObject.put("cellusg", cellJsonArray);
                    record.put("usg", cellUsageObject);
                }
            }
            if (this.vpnRecords != null && vpnRecords.size() > 0) {
                JSONArray vpnArray = new JSONArray();
                for (VpnRecord vpn : vpnRecords) {
                    vpnArray.put(vpn.getJSONObject());
                }
                record.put("vpns", vpnArray);
            }
        } catch (JSONException e) {
            Logger2.error("OM.InActiveRecord", "JSONException:", e.getMessage());
        }

        return record;
    }
}
