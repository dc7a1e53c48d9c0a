/*
 * Holds a cell's identity numbers (cell id, area, country and network codes, physical cell id,
 * tracking area code and scrambling code) and maps them to and from a JSON object.
 * Integer.MAX_VALUE marks a value as unknown. fromJson stores it for each missing key, and
 * getJSONObject skips each field that holds it, returning null when all seven do. Values can also
 * be set through the builder's chained add methods and build.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.Logger2;

public class CellIdentityRecord extends Record2 {
    /**
     * Each of these holds Integer.MAX_VALUE when unknown, and getJSONObject never writes that
     * value.
     */
    public int cellId;
    public int locationAreaCode;
    public int mobileCountryCode;
    public int mobileNetworkCode;
    public int physicalCellId;
    public int trackingAreaCode;
    public int scramblingCode;

    /**
     * Returns null for a null object. Missing keys read as Integer.MAX_VALUE through
     * optInt, so getJSONObject leaves them out.
     */
    public static CellIdentityRecord fromJson(JSONObject jsonRecord) {
        if (jsonRecord == null) {
            return null;
        }
        // The cast relies on RecordUtils.createRecord(21) returning a CellIdentityRecordBuilder.
        CellIdentityRecordBuilder cellIdentityRecordBuilder = (CellIdentityRecordBuilder) RecordUtils.createRecord(21);
        cellIdentityRecordBuilder.cellId = jsonRecord.optInt("ci", Integer.MAX_VALUE);
        // The builder's areaCode, countryCode and networkCode become locationAreaCode,
        // mobileCountryCode and mobileNetworkCode in the record, under the keys "lac", "mc" and
        // "mn".
        cellIdentityRecordBuilder.areaCode = jsonRecord.optInt("lac", Integer.MAX_VALUE);
        cellIdentityRecordBuilder.countryCode = jsonRecord.optInt("mc", Integer.MAX_VALUE);
        cellIdentityRecordBuilder.networkCode = jsonRecord.optInt("mn", Integer.MAX_VALUE);
        cellIdentityRecordBuilder.physicalCellId = jsonRecord.optInt("pci", Integer.MAX_VALUE);
        cellIdentityRecordBuilder.trackingAreaCode = jsonRecord.optInt("tac", Integer.MAX_VALUE);
        cellIdentityRecordBuilder.scramblingCode = jsonRecord.optInt("psc", Integer.MAX_VALUE);
        return new CellIdentityRecord(cellIdentityRecordBuilder);
    }

    public CellIdentityRecord(CellIdentityRecordBuilder cellIdentityRecordBuilder) {
        super(cellIdentityRecordBuilder);
        this.cellId = cellIdentityRecordBuilder.cellId;
        this.locationAreaCode = cellIdentityRecordBuilder.areaCode;
        this.mobileCountryCode = cellIdentityRecordBuilder.countryCode;
        this.mobileNetworkCode = cellIdentityRecordBuilder.networkCode;
        this.physicalCellId = cellIdentityRecordBuilder.physicalCellId;
        this.trackingAreaCode = cellIdentityRecordBuilder.trackingAreaCode;
        this.scramblingCode = cellIdentityRecordBuilder.scramblingCode;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            // Example: fromJson of {"ci": 5, "tac": 7} leaves the other five fields at
            // Integer.MAX_VALUE, so this writes back just {"ci": 5, "tac": 7}.
            if (this.cellId != Integer.MAX_VALUE) {
                jo.put("ci", this.cellId);
            }
            if (this.locationAreaCode != Integer.MAX_VALUE) {
                jo.put("lac", this.locationAreaCode);
            }
            if (this.mobileCountryCode != Integer.MAX_VALUE) {
                jo.put("mc", this.mobileCountryCode);
            }
            if (this.mobileNetworkCode != Integer.MAX_VALUE) {
                jo.put("mn", this.mobileNetworkCode);
            }
            if (this.physicalCellId != Integer.MAX_VALUE) {
                jo.put("pci", this.physicalCellId);
            }
            if (this.trackingAreaCode != Integer.MAX_VALUE) {
                jo.put("tac", this.trackingAreaCode);
            }
            if (this.scramblingCode != Integer.MAX_VALUE) {
                jo.put("psc", this.scramblingCode);
            }
        } catch (JSONException e) {
            Logger2.error("OM.WcdmaIdentityRecord", "JSONException:", e.getMessage());
        }
        // When every field is unknown the object is empty, and null is returned instead.
        // WcdmaRecord puts that null under "it", which drops the key.
        if (jo.length() <= 0) {
            return null;
        }
        return jo;
    }

    /**
     * Builder fields start at 0, not Integer.MAX_VALUE, so a field a caller never sets is written
     * as 0 rather than left out. There is no add method for trackingAreaCode, so it must be set
     * directly.
     */
    public static class CellIdentityRecordBuilder extends Record2.RecordBuilder {
        public int cellId;
        public int areaCode;
        public int countryCode;
        public int networkCode;
        public int physicalCellId;
        public int trackingAreaCode;
        public int scramblingCode;

        /**
         * Each add method stores one value and returns this, so calls can be chained before build.
         */
        public CellIdentityRecordBuilder addCellId(int cellId) {
            this.cellId = cellId;
            return this;
        }

        public CellIdentityRecordBuilder addAreaCode(int areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public CellIdentityRecordBuilder addCountryCode(int countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public CellIdentityRecordBuilder addNetworkCode(int networkCode) {
            this.networkCode = networkCode;
            return this;
        }

        public CellIdentityRecordBuilder addPhysicalCellId(int physicalCellId) {
            this.physicalCellId = physicalCellId;
            return this;
        }

        public CellIdentityRecordBuilder addScramblingCode(int scramblingCode) {
            this.scramblingCode = scramblingCode;
            return this;
        }

        public CellIdentityRecord build() {
            return new CellIdentityRecord(this);
        }
    }
}
