/*
 * Records one attempt's URL, status code, page source record and start and end times, and writes
 * them to JSON under short keys. Every key is always present.
 */
package telemetry.records;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.device.state.StringUtils;

public class AmIOnAttemptsRecord extends Record2 {

    public static class AmIOnAttemptsRecordBuilder extends RecordBuilder {
        public String url;
        public PageSourceRecord pageSource;
        public int statusCode;

    }

    public String url;
    public PageSourceRecord pageSource;
    public int statusCode;

    public AmIOnAttemptsRecord(AmIOnAttemptsRecordBuilder builder) {
        super(builder);
        this.url = builder.url;
        this.pageSource = builder.pageSource;
        this.statusCode = builder.statusCode;
    }

    @Override
    public JSONObject getJSONObject() {
        String path = "OM.AmIOnAttemptsRecord";
        JSONObject jo = new JSONObject();
        try {
            jo.put("st", startTime);
            jo.put("et", endTime);
            jo.put("ur", StringUtils.null2Empty(url));
            // The pgsrc key holds a nested object when a page source exists and an empty string
            // otherwise, so readers must accept both types.
            jo.put("pgsrc", (pageSource == null)?"":pageSource.getJSONObject());
            // A builder that never sets statusCode writes 0 here.
            jo.put("sc", statusCode);
        } catch (JSONException e) {
            Logger2.error(path, "JSONException:", e.getMessage());
        }
        return jo;
    }

}
