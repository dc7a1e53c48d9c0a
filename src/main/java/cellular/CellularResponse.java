/*
 * Pairs one CellularNetwork with a map from tag to QoeMetrics parsed from a "qoes" array, and
 * writes both back as one JSON object holding the network fields plus "qoes". One constructor
 * takes the network separately, the other reads it from the same object as the array, which
 * matches what toJsonString writes.
 */
package cellular;

import app.device.state.Logger2;
import themis.QoeMetrics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellularResponse {
  public final CellularNetwork cellularNetwork;
  public HashMap<String, QoeMetrics> qoeByTag;
  public static String logTag = "OM.Themis.cellular.ThemisCNResponse";

  public CellularResponse(CellularNetwork network, JSONObject jsonObject) {
    this.qoeByTag = new HashMap<>();
    this.cellularNetwork= network;
    this.parseQoes(jsonObject);
  }
  /**
   * Skips entries that are null, lack "qoe" or fail to load; an exception such as a missing "tt"
   * ends the loop and keeps entries added so far. A null argument throws inside the try and is
   * logged, leaving the map empty.
   */
  public final void parseQoes(JSONObject jsonObject) {
    try {
      if (jsonObject.isNull("qoes")) {
        return;
      }
      JSONArray response = jsonObject.getJSONArray("qoes");
      int length = response.length();
      if(length == 0) {
        return;
      }
      for(int ii =0; ii < length; ii++) {
        JSONObject obj = response.getJSONObject(ii);
        if (obj == null) {
          continue;
        }
        final String tag = obj.getString("tt");
        if (obj.isNull("qoe")) {
          continue;
        }

        JSONObject jsonQoe = obj.getJSONObject("qoe");
        QoeMetrics qoe = QoeMetrics.loadJsonObject(jsonQoe);
        if (qoe == null) {
          continue;
        }

        // For a duplicate tag the first entry wins, e.g. two entries tagged "a" keep the earlier
        // QoE.
        if (!qoeByTag.containsKey(tag)) {
          qoeByTag.put(tag, qoe);
        }
      }
    } catch (Exception e) {
      Logger2.error(logTag, "Exception occurred while reading response ", e.getMessage());
    }

  }

  public CellularResponse(JSONObject jsonObject) {
    this.qoeByTag = new HashMap<>();
    CellularNetwork network = CellularNetwork.fromJsonObject(jsonObject);
    this.cellularNetwork = network;
    this.parseQoes(jsonObject);
  }

  /**
   * Returns null when the text is not a JSON object.
   */
  public static CellularResponse parseJson(String jsonStr) {
    try {
      JSONObject jsonObject = new JSONObject(jsonStr);
      return new CellularResponse(jsonObject);
    } catch (Exception e) {
      Logger2.error(logTag, "Exception occurred while converting to string ", e.getMessage());
    }
    return null;
  }

  public String toJsonString() {
    try {
      JSONObject jsonObject = cellularNetwork.toJsonObject();
      JSONArray jsonArray = new JSONArray();
      for (Map.Entry<String, QoeMetrics> keyItem : qoeByTag.entrySet()) {
        String key = keyItem.getKey();
        QoeMetrics qoe = keyItem.getValue();
        JSONObject obj = new JSONObject();
        obj.put("tt", key);
        // A null QoE is written with only "tt", and parseQoes skips such entries when reading
        // back.
        if (qoe != null) {
          JSONObject qoeJson = QoeMetrics.getResponseJsonObject(qoe);
          obj.put("qoe", qoeJson);
        }
        jsonArray.put(obj);
      }
      jsonObject.put("qoes", jsonArray);
      return jsonObject.toString();
    } catch (Exception e) {
      Logger2.error(logTag, "Exception occurred while converting to string ", e.getMessage());
    }
    // Any failure, including a null from toJsonObject, yields an empty string rather than null.
    return "";
  }
}
