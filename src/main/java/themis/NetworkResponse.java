/*
 * Holds one per-network prediction record and converts lists of them to and from a JSON array with
 * short keys t, ps, pb, rc, net, b1 and b2. parseJson requires t, pb and ps in each element and
 * fills the other fields with the same defaults the fields start with.
 */
package themis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an individual per network response from themis.
 */
public class NetworkResponse {

    public String type;
    /**
     * -1 marks a prediction not yet set.
     */
    public int predictedSuccess = -1;
    public int predictedBytes = -1;
    public int responseCode;

    public String network = "";
    // blob id
    public long blobIdFirst = -1;
    public long blobIdSecond = -1;

    // This will combine all the values into a single json array.
    public static String getResponseJsonString(ArrayList<NetworkResponse> res) {
        // If a put throws, the loop stops and the array built so far is returned.
        JSONArray jsonArray = new JSONArray();
        try {
            for (NetworkResponse rd : res) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("t", rd.type);
                jsonObject.put("ps", rd.predictedSuccess);
                jsonObject.put("pb", rd.predictedBytes);
                jsonObject.put("rc", rd.responseCode);
                jsonObject.put("net", rd.network);
                jsonObject.put("b1", rd.blobIdFirst);
                jsonObject.put("b2", rd.blobIdSecond);
                jsonArray.put(jsonObject);
            }

        } catch (JSONException ex) {
            Log.e("OM.ThemisNetworksResp", "Exception occurred : ", ex);
        }
        return jsonArray.toString();
    }

    /**
     * Both the default -1 and 0 count as invalid; e.g. 42 is valid.
     */
    public static boolean isBlobIDValid(long blobID) {
        return !((blobID == -1) || (blobID == 0));
    }

    /**
     * An element missing t, pb or ps throws, ending the loop; records parsed before it are still
     * returned, and input that is not an array gives an empty list.
     */
    public static List<NetworkResponse> parseJson(String input) {
        List<NetworkResponse> defaultRes = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(input);
            for (int i = 0; i < jsonArray.length(); i ++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                NetworkResponse newRes = new NetworkResponse();
                newRes.type = jsonObject.getString("t");
                newRes.predictedBytes = jsonObject.getInt("pb");
                // rc defaults to 0, net to "", b1 and b2 to -1, so absent blob ids fail
                // isBlobIDValid.
                newRes.responseCode = jsonObject.optInt("rc", 0);
                newRes.predictedSuccess = jsonObject.getInt("ps");

                newRes.network = jsonObject.optString("net", "");
                newRes.blobIdFirst = jsonObject.optLong("b1", -1);
                newRes.blobIdSecond = jsonObject.optLong("b2", -1);

                defaultRes.add(newRes);
            }
        } catch (JSONException ex) {
            Log.e("OM.ThemisNetworksResp", "Exception occurred : ", ex);
        }
        return defaultRes;
    }


    public void setPredictedSuccess(int predictedSuccess) {
        this.predictedSuccess = predictedSuccess;
    }

    @Override
    public String toString() {
        // Only type and the two predictions are shown; code, network and blob ids are left out.
        return String.format("t=%s,ps=%s,pb=%s", type, predictedSuccess, predictedBytes);
    }
}
