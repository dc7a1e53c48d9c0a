/*
 * Holds one VPN's name, hostname, provider, cipher suite, status, routes, data rate, and received
 * and sent byte counts, along with start and end times. fromJson reads each value from a short key
 * and builds through VpnRecordBuilder. The String overload parses text first, and the array
 * overload applies fromJson to each entry. getJSONObject writes the same keys but leaves out empty
 * routes and zero rates and byte counts, so "" and 0.0 mean absent. SessionRecord reads and writes
 * its "vpns" array through these methods.
 */
package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.demeter.RecordUtils;
import app.device.state.StringUtils;

public class VpnRecord extends Record2 {
    public String name;
    public String hostname;
    public String provider;
    public String cipherSuite;
    /**
     * fromJson always sets this to 0 or 1.
     */
    public int vpnStatus;
    public String routes;
    public double dataRate;
    public double rxBytes;
    public double txBytes;

    /**
     * jsonRecord must be non-null, since optString is called on it directly. SessionRecord skips
     * null entries before calling this.
     */
    public static VpnRecord fromJson(JSONObject jsonRecord) {
        // The cast relies on RecordUtils.createRecord(34) returning a VpnRecordBuilder.
        VpnRecordBuilder vpnRecordBuilder = (VpnRecordBuilder) RecordUtils.createRecord(34);
        vpnRecordBuilder.hostname = jsonRecord.optString("h");
        vpnRecordBuilder.name = jsonRecord.optString("n");
        vpnRecordBuilder.cipherSuite = jsonRecord.optString("cs");
        vpnRecordBuilder.provider = jsonRecord.optString("pv");
        String routes = jsonRecord.optString("fr");
        // An empty or missing "fr" keeps the builder's default of "".
        if (!StringUtils.isNullOrEmpty(routes)) {
            vpnRecordBuilder.routes = routes;
        }
        double dataRate = 0.0d;
        try {
            // getDouble throws when "dr" is missing or not numeric, and the empty catch leaves
            // 0.0, which getJSONObject treats as absent. The same holds for "rxb" and "txb" below.
            dataRate = jsonRecord.getDouble("dr");
        } catch (JSONException e) {
        }
        if (dataRate != 0.0d) {
            vpnRecordBuilder.dataRate = dataRate;
        }
        double rxBytes = 0.0d;
        try {
            rxBytes = jsonRecord.getDouble("rxb");
        } catch (JSONException e) {
        }
        if (rxBytes != 0.0d) {
            vpnRecordBuilder.rxBytes = rxBytes;
        }
        double txBytes = 0.0d;
        try {
            txBytes = jsonRecord.getDouble("txb");
        } catch (JSONException e) {
        }
        if (txBytes != 0.0d) {
            vpnRecordBuilder.txBytes = txBytes;
        }
        // Any status other than 1 becomes 0. A missing "vs" reads as 0, and a value of 2 also
        // gives 0.
        vpnRecordBuilder.vpnStatus = jsonRecord.optInt("vs") != 1 ? 0 : 1;
        // A missing "st" or "et" reads as 0 through optLong.
        vpnRecordBuilder.startTime = jsonRecord.optLong("st");
        vpnRecordBuilder.endTime = jsonRecord.optLong("et");
        return new VpnRecord(vpnRecordBuilder, null);
    }

    /**
     * The marker argument is not read.
     */
    public VpnRecord(VpnRecordBuilder vpnRecordBuilder, VpnMarker marker) {
        super(vpnRecordBuilder);
        this.name = vpnRecordBuilder.name;
        this.hostname = vpnRecordBuilder.hostname;
        this.provider = vpnRecordBuilder.provider;
        this.cipherSuite = vpnRecordBuilder.cipherSuite;
        this.vpnStatus = vpnRecordBuilder.vpnStatus;
        this.routes = vpnRecordBuilder.routes;
        this.dataRate = vpnRecordBuilder.dataRate;
        this.rxBytes = vpnRecordBuilder.rxBytes;
        this.txBytes = vpnRecordBuilder.txBytes;
    }

    /**
     * Parses the text first. A JSONException, including one from malformed text, is logged and
     * gives null.
     */
    public static VpnRecord fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            RecordUtils.logError("OM.VpnRecord", e.getMessage());
            return null;
        }
    }

    public static List<VpnRecord> fromJson(JSONArray jsonRecords) {
        // Returns null for a null or empty array.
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
            // A null name, hostname, cipher suite or provider removes its key rather than writing
            // null.
            jo.put("n", this.name);
            jo.put("h", this.hostname);
            jo.put("cs", this.cipherSuite);
            jo.put("pv", this.provider);
            // The status is always written, unlike the optional values below.
            jo.put("vs", this.vpnStatus);
            if (!StringUtils.isNullOrEmpty(this.routes)) {
                jo.put("fr", this.routes);
            }
            if (this.dataRate != 0.0d) {
                jo.put("dr", this.dataRate);
            }
            if (this.rxBytes != 0.0d) {
                jo.put("rxb", this.rxBytes);
            }
            if (this.txBytes != 0.0d) {
                jo.put("txb", this.txBytes);
            }
            jo.put("st", this.startTime);
            jo.put("et", this.endTime);
        } catch (JSONException e) {
            RecordUtils.logError("OM.VpnRecord", e.getMessage());
        }
        return jo;
    }

    /**
     * The defaults match the values getJSONObject leaves out: empty routes and zero rates and byte
     * counts.
     */
    public static class VpnRecordBuilder extends RecordBuilder {
        public String name;
        public String hostname;
        public String provider;
        public String cipherSuite;
        public int vpnStatus;
        public String routes = "";
        public double dataRate = 0.0d;
        public double rxBytes = 0.0d;
        public double txBytes = 0.0d;
    }
}
