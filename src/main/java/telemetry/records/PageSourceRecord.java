package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.device.state.StringUtils;

/**
 * Class to maintain page source details
 * <p>
 * 1. User agent
 * 2. Response code
 * 3. Content type
 */
public class PageSourceRecord extends Record2{
    public static class PageSourceRecordBuilder extends RecordBuilder{
        public String userAgent;
        public int responseCode;
        public String contentType;
    }

    public String userAgent;
    public int responseCode;
    public String contentType;

    public PageSourceRecord(PageSourceRecordBuilder p) {
        super(p);
        this.userAgent = p.userAgent;
        this.responseCode = p.responseCode;
        this.contentType = p.contentType;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject pgJSON = new JSONObject();

        try {
            pgJSON.put("ua", StringUtils.null2Empty(userAgent));
            pgJSON.put("rd", responseCode);
            pgJSON.put("ct", StringUtils.null2Empty(contentType));

        } catch (JSONException e) {
            Logger2.error("OM.PageSourceRecord", "JSONException:", e.getMessage());
        }
        return pgJSON;
    }
}
