package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

public class HeartBeatRecord extends Record2 {
    /**
     * cellUsages starts as an empty list, so a record built without setting it serializes no
     * "cellusg" key.
     */
    public static class HeartBeatRecordBuilder extends RecordBuilder {
        public DeviceRecord deviceInfo;
        public MobileRecord mobileRecord;
        public GeoRecord gpsRecord;
        public int batteryLevel;
        public int powerSource;
        public List<CellUsageRecord> cellUsages = new ArrayList<>();
    }

    public static String heartBeatTag = "HeartBeatRecord";
    public DeviceRecord deviceInfo;
    public MobileRecord mobileRecord;
    public GeoRecord gpsRecord;
    public int batteryLevel;
    public int powerSource;
    public List<CellUsageRecord> cellUsages;

    public HeartBeatRecord(HeartBeatRecordBuilder b) {
        super(b);
        this.deviceInfo = b.deviceInfo;
        this.mobileRecord = b.mobileRecord;
        this.gpsRecord = b.gpsRecord;
        this.batteryLevel = b.batteryLevel;
        this.powerSource = b.powerSource;
        // The record keeps the builder's list object itself, so later changes to that list show up
        // in this record.
        this.cellUsages = b.cellUsages;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject record = new JSONObject();
        try {
            record.put("t", this.timestamp);
            if (!(this.deviceInfo == null)) {
                record.put("dv", this.deviceInfo.getJSONObject());
            }
            if (!(this.gpsRecord == null)) {
                record.put("gp", this.gpsRecord.getJSONObject());
            }
            if (!(this.mobileRecord == null)) {
                record.put("mb", this.mobileRecord.getJSONObject());
            }
            record.put("bl", this.batteryLevel);
            record.put("pi", this.powerSource);
            // add cellusage details
            if (!(this.cellUsages == null)) {

                JSONArray cellJsonArray = new JSONArray();
                for (CellUsageRecord cusg : cellUsages) {
                    JSONObject cObj = cusg.getJSONObject();
                    if (cObj != null)
                        cellJsonArray.put(cObj);
                }
                // check for non-zero length
                if (cellJsonArray.length() > 0) {
                    record.put("cellusg", cellJsonArray);
                }
            }
        } catch (JSONException e) {
            Logger2.error(heartBeatTag, "Exception:", e.getMessage());
        }
        return record;
    }

}
