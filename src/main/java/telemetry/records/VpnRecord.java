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
    public int vpnStatus;
    public String routes;
    public double dataRate;
    public double rxBytes;
    public double txBytes;

    /**
     * jSONObject must be non-null, since optString is called on it directly. SessionRecord skips
     * null entries before calling this.
     */
    public static VpnRecord fromJson(JSONObject jSONObject) {
        // The cast assumes createRecord(34) returns a VpnRecordBuilder.
        VpnRecordBuilder vpnRecordBuilder = (VpnRecordBuilder) RecordUtils.createRecord(34);
        vpnRecordBuilder.hostname = jSONObject.optString("h");
        vpnRecordBuilder.name = jSONObject.optString("n");
        vpnRecordBuilder.cipherSuite = jSONObject.optString("cs");
        vpnRecordBuilder.provider = jSONObject.optString("pv");
        String optString = jSONObject.optString("fr");
        // A missing "fr" reads as "", so routes keeps its "" default and is left out again on
        // output.
        if (!StringUtils.isNullOrEmpty(optString)) {
            vpnRecordBuilder.routes = optString;
        }
        double d = 0.0d;
        // getDouble throws on a missing or non-numeric key, and the catch leaves 0. Zero is never
        // assigned and getJSONObject omits zero, so absent and 0 behave the same.
        try {
            d = jSONObject.getDouble("dr");
        } catch (JSONException e) {
        }
        if (d != 0.0d) {
            vpnRecordBuilder.dataRate = d;
        }
        double d2 = 0.0d;
        try {
            d2 = jSONObject.getDouble("rxb");
        } catch (JSONException e2) {
        }
        if (d2 != 0.0d) {
            vpnRecordBuilder.rxBytes = d2;
        }
        double d3 = 0.0d;
        try {
            d3 = jSONObject.getDouble("txb");
        } catch (JSONException e3) {
        }
        if (d3 != 0.0d) {
            vpnRecordBuilder.txBytes = d3;
        }
        // Only exactly 1 maps to 1; any other value, for example 2, -1 or a missing key, becomes
        // 0.
        vpnRecordBuilder.vpnStatus = jSONObject.optInt("vs") != 1 ? 0 : 1;
        vpnRecordBuilder.startTime = jSONObject.optLong("st");
        vpnRecordBuilder.endTime = jSONObject.optLong("et");
        return new VpnRecord(vpnRecordBuilder, null);
    }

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
     * Malformed JSON text is logged and yields null.
     */
    public static VpnRecord fromJson(String str) {
        try {
            return fromJson(new JSONObject(str));
        } catch (JSONException e) {
            RecordUtils.logError("OM.VpnRecord", e.getMessage());
            return null;
        }
    }

    /**
     * A null or empty array yields null, not an empty list.
     */
    public static List<VpnRecord> fromJson(JSONArray jSONArray) {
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
            jSONObject.put("n", this.name);
            jSONObject.put("h", this.hostname);
            jSONObject.put("cs", this.cipherSuite);
            jSONObject.put("pv", this.provider);
            jSONObject.put("vs", this.vpnStatus);
            if (!StringUtils.isNullOrEmpty(this.routes)) {
                jSONObject.put("fr", this.routes);
            }
            if (this.dataRate != 0.0d) {
                jSONObject.put("dr", this.dataRate);
            }
            if (this.rxBytes != 0.0d) {
                jSONObject.put("rxb", this.rxBytes);
            }
            if (this.txBytes != 0.0d) {
                jSONObject.put("txb", this.txBytes);
            }
            jSONObject.put("st", this.startTime);
            jSONObject.put("et", this.endTime);
        } catch (JSONException e) {
            RecordUtils.logError("OM.VpnRecord", e.getMessage());
        }
        return jSONObject;
    }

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
