/*
 * Captures one auth attempt: action, result, session identifiers, status code, radio frequency,
 * retry count, curation records, and lists of frame and page-source strings. getJSONObject always
 * writes the scalar fields. It adds the frm, pgsrc and curr arrays only when they would hold at
 * least one entry.
 */
package telemetry.records;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.Logger2;
import app.device.state.StringUtils;

public class AuthAttemptRecord extends Record2 {

    public static class AuthAttemptRecordBuilder extends RecordBuilder {
        public String action;
        public int result;
        public String userSessionId;
        public int statusCode;
        public String deviceSessionId;
        /**
         * The radio frequency defaults to -1 and the retry count to 1. Unlike sentinels elsewhere,
         * both are always written, even at these defaults.
         */
        public int radioFrequency = -1;
        public int numberRetries = 1;
        public List<CurationRecord> curations = new LinkedList<CurationRecord>();
        /**
         * The builder starts with empty lists, so the frame and page-source loops run over an
         * empty list rather than null unless a caller replaces them.
         */
        public List<String> frames = new LinkedList<>();
        public List<String> pageSources = new LinkedList<>();
    }

    public static String TAG = "OM.AuthAttemptRecord";
    public String action;
    public int result;
    public String userSessionId;
    public int statusCode;
    public String deviceSessionId;
    public int radioFrequency = -1;
    public int numberRetries = 1;
    public List<CurationRecord> curations;
    /**
     * These initializers are overwritten by the constructor with the builder's lists. The record
     * shares those lists and does not copy them.
     */
    public List<String> frames = new LinkedList<>();
    public List<String> pageSources = new LinkedList<>();

    public AuthAttemptRecord(AuthAttemptRecordBuilder builder) {
        super(builder);
        this.action = builder.action;
        this.result = builder.result;
        this.userSessionId = builder.userSessionId;
        this.statusCode = builder.statusCode;
        this.deviceSessionId = builder.deviceSessionId;
        this.radioFrequency = builder.radioFrequency;
        this.numberRetries = builder.numberRetries;
        this.curations = builder.curations;
        this.frames = builder.frames;
        this.pageSources = builder.pageSources;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("a", StringUtils.null2Empty(action));
            jo.put("st", startTime);
            jo.put("r", result);
            // A null action or user session id becomes an empty string. The device session id is
            // put as given.
            jo.put("usid", StringUtils.null2Empty(userSessionId));
            jo.put("sc", statusCode);
            jo.put("et", endTime);
            jo.put("dsid", deviceSessionId);
            jo.put("rf", radioFrequency);
            jo.put("nr", numberRetries);

            // Both arrays are built first and added afterwards, only if non-empty, so an empty
            // list produces no key at all.
            JSONArray fms = new JSONArray();
            for (String frame : frames) {
                fms.put(frame);
            }

            JSONArray pgs = new JSONArray();
            for (String pageSrc : pageSources) {
                pgs.put(pageSrc);
            }

            if (fms.length() > 0) {
                jo.put("frm", fms);
            }
            if (pgs.length() > 0) {
                jo.put("pgsrc", pgs);
            }

            // Each curation is serialized through its own getJSONObject. A null or empty curation
            // list leaves out curr.
            JSONArray jcurations = new JSONArray();
            if (curations != null && curations.size() > 0) {
                for (CurationRecord curationRec : curations) {
                    jcurations.put(curationRec.getJSONObject());
                }
            }
            if (jcurations.length() > 0) {
                jo.put("curr", jcurations);
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "JSONException:", e.getMessage());
        }
        return jo;
    }

}
