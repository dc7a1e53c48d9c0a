package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.demeter.RecordUtils;

// network confi record
public class NetworkRecord extends Record2 {

    public static class NetworkRecordBuilder extends RecordBuilder {

        public String ssid;
        public String bssid;
        public String localSubnet;
        public String frequencyChannel;
        public String securityType;
        public long signalTime;
        public boolean hidden;
        public int connectionRank;
        public String authType;
    }

    // network data
    public String ssid;
    public String bssid;
    public String localSubnet;
    public String frequencyChannel;
    public String securityType;
    public long signalTime;
    public boolean hidden;
    public int connectionRank;
    public String authType;

    public NetworkRecord(NetworkRecordBuilder b) {
        super(b);
        this.ssid = b.ssid;
        this.bssid = b.bssid;
        this.localSubnet = b.localSubnet;
        this.frequencyChannel = b.frequencyChannel;
        this.securityType = b.securityType;
        this.signalTime = b.signalTime;
        this.hidden = b.hidden;
        this.connectionRank = b.connectionRank;
        this.authType = b.authType;
    }

    /**
     * Returns null for null input. Missing string keys become "" through optString, except "ls"
     * and "at", which stay null when missing or empty. Only an "h" of exactly 1 means hidden; any
     * other value, or none, means visible.
     */
    public static NetworkRecord fromJson(JSONObject jsonNet) {
        if (jsonNet != null) {
            NetworkRecordBuilder n = (NetworkRecordBuilder) RecordUtils.createRecord(7);
            n.ssid = jsonNet.optString("s");
            n.bssid = jsonNet.optString("b");
            n.securityType = jsonNet.optString("st");
            n.frequencyChannel = jsonNet.optString("fc");
            // "ss" holds a long signal time, not a strength.
            n.signalTime = jsonNet.optLong("ss");
            int h = jsonNet.optInt("h");
            n.hidden = h == 1;

            String localSubnet = jsonNet.optString("ls");
            if (!StringUtils.isNullOrEmpty(localSubnet))
                n.localSubnet = localSubnet;

            String authType = jsonNet.optString("at");
            if (!StringUtils.isNullOrEmpty(authType))
                n.authType = authType;

            return new NetworkRecord(n);
        }
        return null;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject networkJson = new JSONObject();
        try {
            networkJson.put("s", this.ssid);
            networkJson.put("b", this.bssid);
            networkJson.put("ls", this.localSubnet);
            networkJson.put("fc", this.frequencyChannel);
            networkJson.put("st", StringUtils.null2Empty(this.securityType));
            networkJson.put("ss", this.signalTime);
            networkJson.put("h", this.hidden ? 1 : 0);
            networkJson.put("ncr", this.connectionRank);
            networkJson.put("at", this.authType);
        } catch (JSONException e) {
            Logger2.error("OM.NetworkRecord", "JSONException: " + e.getMessage());
        }

        return networkJson;
    }

}
