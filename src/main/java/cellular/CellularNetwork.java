/*
 * Holds the identifying numbers of one cell and converts them to and from a flat JSON object whose
 * values are decimal strings. The constructor builds a colon-joined cache key once, and
 * fromJsonObject reads the same short keys that toJsonObject writes. A zero field is written as an
 * empty string and read back as zero, so a round trip keeps every value except formatting.
 */
package cellular;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>CellularNetwork</code> provides information about one cellular network
 */
public class CellularNetwork {

  public final int cellId; // LTE,GSM,WCDMA
  public final int mnc; // operator code
  public final int mcc; // country code
  public final int lac; // LTE,GSM, WCDMA -> Tracking code
  public final int networkId; // CDMA -> NID
  public final int systemId; // CDMA -> SID
  public final int baseStationId; // CDMA -> Base station id
  /**
   * Order is mcc, mnc, lac, cellId, systemId, networkId, baseStationId, e.g. 310, 4, 7, 9 with no
   * CDMA fields gives "310:4:7:9:0:0:0"; mnc 4 and "04" give the same key.
   */
  public final String cacheKey;

  public static String logTag = "OM.Themis.cellular.Network";

  /**
   * Argument order puts baseStationId before nid and sid, which differs from both field order and
   * key order.
   */
  public CellularNetwork (int mcc, int mnc, int lac, int cellId, int baseStationId, int nid, int sid) {
    this.cellId = cellId;
    this.mnc = mnc;
    this.mcc = mcc;
    this.lac = lac;
    this.networkId = nid;
    this.systemId = sid;
    this.baseStationId = baseStationId;
    this.cacheKey = String.format("%d:%d:%d:%d:%d:%d:%d", this.mcc, this.mnc, this.lac, this.cellId, this.systemId, this.networkId, this.baseStationId);
  }

  /**
   * Yields 0 when the key is missing, the value is empty or it does not parse as an int; the
   * exception is logged, never thrown.
   */
  public static int readIntField(final JSONObject json, final String key) {
    int value = 0;
    try {
      String raw = json.getString(key);
      if (!StringUtils.isNullOrEmpty(raw)) {
        value = Integer.parseInt(raw);
      }
    } catch (Exception e) {
      Logger2.info(logTag, "Exception while reading json object ", e.getMessage());
    }
    return value;
  }
  /**
   * Missing or unreadable keys become 0, so a partial object still yields a network.
   */
  public static CellularNetwork fromJsonObject(JSONObject jsonObject) {
    final int mcc = readIntField(jsonObject, "mc");
    final int mnc = readIntField(jsonObject, "mn");
    final int lac = readIntField(jsonObject, "lac");
    final int cid = readIntField(jsonObject, "ci");
    final int sid = readIntField(jsonObject, "sid");
    final int nid = readIntField(jsonObject, "nid");
    final int bid = readIntField(jsonObject, "bid");
    return new CellularNetwork(mcc, mnc, lac, cid, bid, nid, sid);
  }

  public JSONObject toJsonObject() {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ci", cellId != 0 ? String.format("%d", cellId) : "");
        jsonObject.put("mc", mcc != 0 ? String.format("%d", mcc) : "");
        // mnc is zero-padded to two digits, so 5 is written as "05"; parseInt reads it back as 5.
        jsonObject.put("mn", mnc != 0 ? String.format("%02d", mnc) : "");
        jsonObject.put("lac", lac != 0 ? String.format("%d", lac) : "");
        jsonObject.put("bid", baseStationId != 0 ? String.format("%d", baseStationId) : "");
        jsonObject.put("nid", networkId != 0 ? String.format("%d", networkId) : "");
        jsonObject.put("sid", systemId != 0 ? String.format("%d", systemId) : "");
        return jsonObject;
      } catch (JSONException ex) {
        Logger2.error(logTag, ex.getMessage());
      }
      // Reached only when a put throws, so callers must handle a null result.
      return null;
  }
}
