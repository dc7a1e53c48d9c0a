package telemetry.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.demeter.RecordUtils;

public class NetworkRecordList extends Record2 {
    public static class NetworkRecordListBuilder extends RecordBuilder {
        public List<NetworkRecord> networkRecords = new ArrayList<>();
    }

    public List<NetworkRecord> networkRecords;

    public NetworkRecordList(NetworkRecordListBuilder n) {
        super(n);
        this.networkRecords = n.networkRecords;
    }

    /**
     * Returns null for a null or empty array. A non-object entry becomes a null element in the
     * list, so list positions match array positions.
     */
    public static NetworkRecordList fromJson(JSONArray jsonNetArray) {
        if (jsonNetArray != null && jsonNetArray.length() > 0) {
            NetworkRecordList.NetworkRecordListBuilder n = (NetworkRecordListBuilder) RecordUtils.createRecord(13);
            List<NetworkRecord> networkRecords = new ArrayList<>();

            for (int i = 0; i < jsonNetArray.length(); i++) {
                JSONObject netJson = jsonNetArray.optJSONObject(i);
                NetworkRecord netRecord = NetworkRecord.fromJson(netJson);
                networkRecords.add(netRecord);
            }
            n.networkRecords = networkRecords;
            return new NetworkRecordList(n);
        }
        return null;
    }

    /**
     * This is the serialized form of the list. getJSONObject returns null, so toEncoded yields ""
     * for this type.
     */
    public JSONArray getJSONArray() {
        JSONArray networkJsonArray = new JSONArray();

        for (int i = 0; i < this.networkRecords.size(); i++) {
            NetworkRecord n = networkRecords.get(i);
            JSONObject netObject = n == null ? null : n.getJSONObject();
            networkJsonArray.put(netObject);
        }

        return networkJsonArray;
    }

    @Override
    public JSONObject getJSONObject() {
        // Always null: the list has no object form.
        return null;
    }
}
