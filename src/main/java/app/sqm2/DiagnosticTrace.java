/*
 * Collects diagnostic entries as name/JSON pairs in a list, newest at the front, and turns them
 * into one compact string for an SQM record. Each add method builds a JSON object and pushes it
 * onto the front of the list, except addErrorTrace, which reuses a single "Error" entry.
 * SqmConnectionRecordWriter also pushes "Auth" entries straight onto the public list. toString
 * keeps one entry per name, compresses the JSON with ClientUtil.gzipCompress, Base64-encodes it
 * and returns it only when it is short enough; clear empties the list between records.
 */
package app.sqm2;

import android.util.Base64;
import android.util.Pair;

import app.util.AppHelpers;
import app.device.state.Logger2;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticTrace {
    public final String tag = DiagnosticTrace.class.getSimpleName();

    /**
     * List of (name, payload) pairs. Every add uses addFirst, so index 0 holds the newest entry,
     * and names may repeat.
     */
    public LinkedList<Pair<String, JSONObject>> traces;
    /**
     * Scans the whole list and overwrites tr on each match, so with duplicate names it returns the
     * last match, which is the oldest one added. Returns null when no name matches, and throws if
     * name is null because compareTo is called on it.
     */
    public final JSONObject findTrace(String name) {
        JSONObject tr = null;
        for (Pair<String,JSONObject> p : traces) {
            if (name.compareTo(p.first) == 0) {
                tr = p.second;
            }
        }
        return tr;
    }

    public DiagnosticTrace() {
        traces = new LinkedList<Pair<String, JSONObject>>();
    }

    public void clear() {
        Logger2.info("SQMDiag", "Diagnostic traces cleared.");
        traces.clear();
    }

    public void addLinkTrace(String ssid, int sig, String security, String apmac) {
        JSONObject jLink = new JSONObject();
        try {
            jLink.put("SSID", ssid);
            jLink.put("SSID", ssid);
            jLink.put("Sig", sig);
            jLink.put("Sec", security);
            jLink.put("apmac", apmac);

            // Only reached when every put succeeds, so a failed put leaves no partial "Link" entry
            // in the list.
            traces.addFirst(new Pair<String, JSONObject>("Link", jLink));
        }
        catch (JSONException e) {
            Logger2.error(tag, e.getMessage());
            return;
        }
    }

    public void addIpTrace(String nic, String dns, String dhcp, String gw) {
        JSONObject jIp = new JSONObject();
        try {
            jIp.put("NIC", nic);
            jIp.put("DNS", dns);
            jIp.put("DHCP", dhcp);
            jIp.put("GW", gw);

            traces.addFirst(new Pair<String, JSONObject>("IP", jIp));
        }
        catch (JSONException e) {
            Logger2.error(tag, e.getMessage());
            return;
        }
    }

    public final void addAmIOnTrace(boolean isPreAuth, String url, String userAgent, String response, int status, boolean proxy) {
        String traceName = isPreAuth ? "AmION" : "PostAuthAmION";
        JSONObject jAmIOn = new JSONObject();
        // The entry is linked before its fields are filled, so if a put throws, a partly filled
        // entry stays in the list. isPreAuth true names it "AmION", false names it
        // "PostAuthAmION".
        traces.addFirst(new Pair<String, JSONObject>(traceName, jAmIOn));
        try {
            jAmIOn.put("URL", url);
            jAmIOn.put("UA", userAgent);
            jAmIOn.put("Resp", response);
            jAmIOn.put("Stat", status);
            jAmIOn.put("Proxy", proxy);
        }
        catch (JSONException e) {
            Logger2.error(tag, e.getMessage());
        }
    }

    public void addErrorTrace(String error_code, String details) {
        Logger2.info("SQMDiag", AppHelpers.concatFourStrings("Adding errror trace", error_code, " Det: ", details));
        // Reuses any existing "Error" entry, so a second call overwrites Code and Details instead
        // of adding another. This method never creates a second "Error" entry.
        JSONObject jError = findTrace("Error");
        if (jError == null) {
            jError = new JSONObject();
            traces.addFirst(new Pair<String, JSONObject>("Error", jError));
        }
        try {
            jError.put("Code", error_code);
            jError.put("Details", details);
        }
        catch (JSONException e) {
            Logger2.error(tag, e.getMessage());
            return;
        }
    }

    public boolean hasEntries() {
        return !traces.isEmpty();
    }

    public boolean hasError() {
        return findTrace("Error") != null;
    }

    @Override
    public String toString() {

        if (hasError()) {
            Logger2.info("SQMDiag", "has error");
        }
        JSONObject tracesJObject = new JSONObject();

        try {

            JSONObject jTraces = new JSONObject();
            tracesJObject.put("Trace", jTraces);

            for (Pair<String,JSONObject> p : traces) {
                // Iterating from the front means the newest entry for each name wins, and later
                // duplicates are skipped because the key is no longer null. Example: "Link"
                // entries added as A then B give the list [B, A], and only B is written.
                if (jTraces.isNull(p.first)) {
                    jTraces.put(p.first, p.second);
                }
            }
        }
        catch (JSONException e) {
            Logger2.error(tag, e.getMessage());
            return "";
        }

        // Before compression the JSON has the shape {"Trace":{name:payload,...}}.
        final byte[] compressedBlob = ClientUtil.gzipCompress(tracesJObject.toString());
        String base64TracesString = Base64.encodeToString(compressedBlob, Base64.NO_WRAP);
        // The limit counts Base64 characters. A 2,900-byte compressed blob becomes 3,868
        // characters and is kept; a 3,000-byte blob becomes 4,000 characters and is discarded,
        // returning "" just as a JSON failure does.
        if (base64TracesString.length() < 4000) {
            return base64TracesString;
        }

        Logger2.info(tag, "Discarding Diagnostis stack as the length of blob is greater than 4000 bytes.");
        return "";
    }
}
