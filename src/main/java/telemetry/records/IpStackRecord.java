package telemetry.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;

/**
 * Class to maintain ip stack details
 * <p>
 * 1. Ip address
 * 2. DNS
 * 3. Gateway
 */
public class IpStackRecord extends Record2 {

    public static class IpStackRecordBuilder extends RecordBuilder {
        public String ipAddress;
        public String dns1;
        public String dns2;
        public String gateway;
    }

    public String ipAddress;
    public String dns1;
    public String dns2;
    public String gateway;

    public IpStackRecord(IpStackRecordBuilder b) {
        super(b);
        this.ipAddress = b.ipAddress;
        this.dns1 = b.dns1;
        this.dns2 = b.dns2;
        this.gateway = b.gateway;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject record = new JSONObject();

        try {
            record.put("ip", this.ipAddress);

            // "dns" always holds two slots, dns1 then dns2, so position tells the servers apart.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(this.dns1);
            jsonArray.put(this.dns2);
            record.put("dns", jsonArray);
            record.put("gw", this.gateway);

        } catch (JSONException e) {
            Logger2.error("OM.IPStackRecord", "Exception:", e.getMessage());
        }

        return record;
    }

}
