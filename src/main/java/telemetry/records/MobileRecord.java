package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.demeter.RecordUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;

public class MobileRecord extends Record2 {
    public static class MobileRecordBuilder extends RecordBuilder {
        public int roamingValue;
        public long mobileCarrierNumber;
        public String radioTechnology;
        public List<GsmRecord2> gsmRecords;
        public List<GsmRecord> lteRecords;
        public List<WcdmaRecord> wcdmaRecords;
        public List<CdmaRecord> cdmaRecords;

        public MobileRecordBuilder addCdmaRecords(List<CdmaRecord> cdmaRecords) {
            this.cdmaRecords = cdmaRecords;
            return this;
        }

        public MobileRecordBuilder addGsmRecords(List<GsmRecord2> gsmRecords) {
            this.gsmRecords = gsmRecords;
            return this;
        }

        public MobileRecordBuilder addLteRecords(List<GsmRecord> lteRecords) {
            this.lteRecords = lteRecords;
            return this;
        }

        /**
         * A null or empty string leaves the value unchanged, which is 0 by default. An unparseable
         * string is logged and also leaves it unchanged. Leading zeros are lost: "001" is stored
         * as 1, and "31 0" is rejected.
         */
        public MobileRecordBuilder addMobileCarrierNumber(String mobCarrierNum) {
            if (!StringUtils.isNullOrEmpty(mobCarrierNum)) {
                try {
                    this.mobileCarrierNumber = Long.parseLong(mobCarrierNum);
                } catch (NumberFormatException ex) {
                    Logger2.error("OM.MobileRecord", "incorrect mcn: ", mobCarrierNum);
                }
            }
            return this;
        }

        public MobileRecordBuilder addRadioTechnology(String r) {
            this.radioTechnology = r;
            return this;
        }

        public MobileRecordBuilder addRoamingValue(int roamingValue) {
            this.roamingValue = roamingValue;
            return this;
        }

        public MobileRecordBuilder addWcdmaRecords(List<WcdmaRecord> w) {
            this.wcdmaRecords = w;
            return this;
        }

        public MobileRecord build() {
            return new MobileRecord(this);
        }

    }

    public int roamingValue;
    public long mobileCarrierNumber;
    public String radioTechnology;
    public List<GsmRecord2> gsmRecords;
    public List<GsmRecord> lteRecords;
    public List<WcdmaRecord> wcdmaRecords;
    public List<CdmaRecord> cdmaRecords;

    public MobileRecord(MobileRecordBuilder b) {
        super(b);
        this.roamingValue = b.roamingValue;
        this.mobileCarrierNumber = b.mobileCarrierNumber;
        this.radioTechnology = b.radioTechnology;
        this.gsmRecords = b.gsmRecords;
        this.lteRecords = b.lteRecords;
        this.wcdmaRecords = b.wcdmaRecords;
        this.cdmaRecords = b.cdmaRecords;
    }

    /**
     * Returns null for null input. The four lists are always set, possibly empty, never null.
     * Array entries that are not JSON objects are skipped.
     */
    public static MobileRecord fromJson(JSONObject jsonMobile) {
        if (jsonMobile != null) {

            MobileRecordBuilder mobBuilder = (MobileRecordBuilder) RecordUtils.createRecord(27);
            mobBuilder.addRoamingValue(jsonMobile.optInt("rm"));
            // optString yields "" for a missing key, which leaves the carrier number at 0.
            mobBuilder.addMobileCarrierNumber(jsonMobile.optString("mcn"));
            // A missing "rt" gives "" rather than null, so it is written back as an empty "rt".
            mobBuilder.addRadioTechnology(jsonMobile.optString("rt"));

            // gsm records
            List<GsmRecord2> gsmRecords = new ArrayList();
            List<GsmRecord> lteRecords = new ArrayList();
            List<WcdmaRecord> wCdmaRecords = new ArrayList();
            List<CdmaRecord> cdmaRecords = new ArrayList();

            JSONArray jArray = jsonMobile.optJSONArray("gsm");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject g = jArray.optJSONObject(i);
                    if (g != null) {
                        GsmRecord2 gRecord = GsmRecord2.fromJson(g);
                        gsmRecords.add(gRecord);
                    }
                }
            }

            // lte record
            jArray = jsonMobile.optJSONArray("lte");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject l = jArray.optJSONObject(i);
                    if (l != null) {
                        GsmRecord lRecord = GsmRecord.fromJson(l);
                        lteRecords.add(lRecord);
                    }
                }
            }
            // wcdma record

            jArray = jsonMobile.optJSONArray("wcdma");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject w = jArray.optJSONObject(i);
                    if (w != null) {
                        WcdmaRecord wRecord = WcdmaRecord.fromJson(w);
                        wCdmaRecords.add(wRecord);
                    }
                }
            }


            // cdma record
            jArray = jsonMobile.optJSONArray("cdma");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject c = jArray.optJSONObject(i);
                    if (c != null) {
                        CdmaRecord cRecord = CdmaRecord.fromJson(c);
                        cdmaRecords.add(cRecord);
                    }
                }
            }

            mobBuilder.addGsmRecords(gsmRecords);
            mobBuilder.addLteRecords(lteRecords);
            mobBuilder.addWcdmaRecords(wCdmaRecords);
            mobBuilder.addCdmaRecords(cdmaRecords);

            return mobBuilder.build();
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject mobileInfoJson = new JSONObject();

        try {
            mobileInfoJson.put("rm", this.roamingValue);
            mobileInfoJson.put("mcn", this.mobileCarrierNumber);
            mobileInfoJson.put("rt", this.radioTechnology);

            JSONArray gsmJsonArr = new JSONArray();
            JSONArray lteJsonArr = new JSONArray();
            JSONArray wcdmaJsonArr = new JSONArray();
            JSONArray cdmaJsonArr = new JSONArray();

            if (this.gsmRecords != null && this.gsmRecords.size() > 0) {
                for (int i = 0; i < this.gsmRecords.size(); i++) {
                    JSONObject g = this.gsmRecords.get(i).getJSONObject();
                    gsmJsonArr.put(g);
                }

            }

            if (this.lteRecords != null && this.lteRecords.size() > 0) {
                for (int i = 0; i < this.lteRecords.size(); i++) {
                    JSONObject l = this.lteRecords.get(i).getJSONObject();
                    lteJsonArr.put(l);
                }

            }

            if (this.wcdmaRecords != null && this.wcdmaRecords.size() > 0) {
                for (int i = 0; i < this.wcdmaRecords.size(); i++) {
                    JSONObject w = this.wcdmaRecords.get(i).getJSONObject();
                    wcdmaJsonArr.put(w);
                }
            }

            if (this.cdmaRecords != null && this.cdmaRecords.size() > 0) {
                for (int i = 0; i < this.cdmaRecords.size(); i++) {
                    JSONObject c = this.cdmaRecords.get(i).getJSONObject();
                    cdmaJsonArr.put(c);
                }
            }

            if (gsmJsonArr.length() > 0)
                mobileInfoJson.put("gsm", gsmJsonArr);
            if (lteJsonArr.length() > 0)
                mobileInfoJson.put("lte", lteJsonArr);
            if (wcdmaJsonArr.length() > 0)
                mobileInfoJson.put("wcdma", wcdmaJsonArr);
            if (cdmaJsonArr.length() > 0)
                mobileInfoJson.put("cdma", cdmaJsonArr);


        } catch (JSONException e) {
            Logger2.error("OM.MobileRecord", "JSONException:", e.getMessage());
        }

        return mobileInfoJson;
    }
}
