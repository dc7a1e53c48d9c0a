/*
 * Turns the data gathered for one Wi-Fi session into an SQM connection record. On a connection
 * stop, fillRecordAttributes copies session, user, network, timing and traffic values from the
 * Accumulator tree and from preferences into the record. writeRecord then tags the record as
 * connection/wifi and hands it to the SqmDataCollector singleton. buildRecordXml runs the same
 * fill on a fresh record and returns the XML text instead of saving it. fillRecord adds
 * authentication and location attributes, and the Auth trace helpers build JSON in the shared
 * DiagnosticTrace, which finishRecord clears after writing. addAuthTraces must run before
 * addLoginPollTraces, because poll entries only attach to an existing "Auth" trace.
 */
package app.sqm2;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import app.demeter.RecordUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.config.Config;
import app.config.UserPrefs;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.sqm.SqmDataCollector;
import app.sqm.SqmRecordListener;
import app.util.AppHelpers;
import wifi.network.WiFiNetwork;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqmConnectionRecordWriter implements SqmRecordListener {
    public Context context = null;
    /**
     * Shared across records. finishRecord clears it after each write, while onConnectionStopped
     * leaves it untouched.
     */
    public DiagnosticTrace traces = new DiagnosticTrace();
    /**
     * A single record object reused by every onConnectionStopped call, so an attribute set by an
     * earlier stop stays unless the next fill overwrites it.
     */
    public SqmConnectionRecord record = new SqmConnectionRecord();

    public SqmConnectionRecordWriter(Context context) {
        this.context = context;
    }

    @Override
    public void onConnectionStopped(
            int disconnectReason,
            Accumulator connectionData,
            WiFiNetwork disconnectedNetwork,
            double uploadMegaBytes,
            double downloadMegaBytes) {
        // A null Accumulator ends the call before anything is filled or written.
        if (connectionData == null) {
            Logger2.error("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return;
        }

        // collect information to fill in record attributes
        fillRecordAttributes(
                disconnectReason, connectionData, disconnectedNetwork,
                this.record, uploadMegaBytes, downloadMegaBytes);

        // write the record to an SQM file
        this.writeRecord(this.record);
    }

    /**
     * Copies values from data into record, with locAccum able to override the status code. The
     * loginString argument only labels the log line; the record's loginString attribute comes from
     * the "NAIString" value.
     */
    public final void fillRecord(SqmConnectionRecord record, Accumulator data, Accumulator locAccum, String loginString) {

        record.setAttribute("accessProcedure", data.getValue("accessProcedure"));
        record.setAttribute("authMethod", data.getValue("authMethod"));
        record.setAttribute("directoryId", data.getValue("directoryId"));
        record.setAttribute("connectionStatus", data.getValue("connectionStatus"));
        // A non-empty override in locAccum wins. For example, an override of "" falls back to the
        // "connectionStatusCode" value in data.
        String connectionStatusCode = locAccum.getValue("ConnectionStatusCodeOverride");
        if (StringUtils.isNullOrEmpty(connectionStatusCode)) {
            connectionStatusCode = data.getValue("connectionStatusCode");
        }
        record.setAttribute("connectionStatusCode",connectionStatusCode);
        logSqmCode(connectionStatusCode, loginString);
        record.setAttribute("endTime", data.getValue("ConnectionEndTime"));
        String loginUrl = data.getValue("loginUrl");
        if (!StringUtils.isNullOrEmpty(loginUrl)) {
            loginUrl = loginUrl == null ? "<null>" : loginUrl;
            loginUrl = Base64.encodeToString(loginUrl.getBytes(), Base64.NO_WRAP);
            record.setAttribute("loginUrl",loginUrl);
        } else {
            // Null or empty values are stored as "". The same holds for locationId,
            // locationDescription and loginString below, so those attributes are always present.
            record.setAttribute("loginUrl","");
        }
        String locationId = data.getValue("locationId");
        if (!StringUtils.isNullOrEmpty(locationId)) {
            record.setAttribute("locationId",locationId);
        } else {
            record.setAttribute("locationId","");
        }

        String locationDescription = data.getValue("locationDescription");
        if (!StringUtils.isNullOrEmpty(locationDescription)) {
            record.setAttribute("locationDescription",locationDescription);
        } else {
            record.setAttribute("locationDescription","");
        }

        String loginString1 = data.getValue("NAIString");
        if (!StringUtils.isNullOrEmpty(loginString1)) {
            record.setAttribute("loginString",loginString1);
        } else {
            record.setAttribute("loginString","");
        }
        record.setAttribute("sessionId", data.getValue("sessionId"));
    }

    /**
     * Logs only when sqm_code is non-empty.
     */
    public final void logSqmCode(String sqm_code, String reason) {
        if (!StringUtils.isNullOrEmpty(sqm_code)) {
            Logger2.info("SMC.SQMConnectionRecordWriter", "SQM_CODE : ", reason, " - ", sqm_code);
        }
    }

    public final void finishRecord(SqmConnectionRecord rec) {
        // Call SQMDataCollector to save the record
        writeRecord(rec);
        // Runs after writeRecord so that the next record starts with no traces left from this one.
        this.traces.clear();
    }

    public final void addLoginPollTraces(Accumulator data) {
        // Each child Accumulator named "AuthLoginPollTrace" becomes one entry in the LoginPoll
        // array of the Auth trace.
        final List<Accumulator> loginpoll = data.getAllAccumulators("AuthLoginPollTrace");
        if (loginpoll == null) {
            return;
        }

        for (Accumulator obj : loginpoll) {
            if (obj == null) {
                continue;
            }
            String URL = obj.getValue("URL");
            String Resp = obj.getValue("Resp");
            // If addAuthTraces has not created an "Auth" trace, the poll data for this child is
            // dropped.
            JSONObject tr = traces.findTrace("Auth");
            if (tr == null) {
                continue;
            }
            try {
                JSONObject trinfo = new JSONObject();
                trinfo.put("URL", URL);
                trinfo.put("Resp", Resp);
                JSONObject entry = new JSONObject();
                entry.put("A", trinfo);
                // Throws JSONException, caught below, when the Auth trace has no "LoginPoll"
                // array. Each appended entry has the shape {"A":{"URL":..,"Resp":..}}.
                JSONArray dis = tr.getJSONArray("LoginPoll");
                dis.put(entry);

            } catch (JSONException e) {
                Logger2.error(this.traces.tag, e.getMessage());
            }
        }
    }

    public final void addAuthTraces(Accumulator data) {
        // When there are several AuthTrace children, they all write into the same "Auth" entry, so
        // the values of the last non-null child remain.
        final List<Accumulator> authFlow = data.getAllAccumulators("AuthTrace");
        if (authFlow == null) {
            return;
        }

        for (Accumulator obj : authFlow) {
            if (obj == null) {
                continue;
            }

            String pm = obj.getValue("AuthMethod");
            String dir = obj.getValue("DirID");
            String ua = obj.getValue("UserAgent");

            // If there is already authtrace present then let's update the existing one.
            // Note this will overwrite the content but won't remove the Discover/LoginPoll entries if they already present.
            JSONObject tr = traces.findTrace("Auth");
            if (tr == null) {
                // Create atuhTrace so that, it will be first entry in the diag stack.
                tr = new JSONObject();
                traces.traces.addFirst(new Pair<String, JSONObject>("Auth", tr));
            }

            try {
                tr.put("P", pm);
                tr.put("Dir", dir);
                tr.put("UA", ua);
                // Each pass replaces Dis and LoginPoll with empty arrays. addLoginPollTraces
                // therefore has to run after this for its entries to survive.
                tr.put("Dis", new JSONArray());
                tr.put("LoginPoll", new JSONArray());
            } catch (JSONException e) {
                Logger2.error(traces.tag, e.getMessage());
                continue;
            }
        }
    }

    /**
     * Builds the complete XML text of a connection record on a fresh local record without writing
     * it. Returns null when connectionData is null.
     */
    public String buildRecordXml(
            int disconnectReason,
            Accumulator connectionData,
            WiFiNetwork disconnectedNetwork,
            double uploadMegaBytes,
            double downloadMegaBytes) {

        SqmConnectionRecord record = new SqmConnectionRecord();

        if (connectionData == null) {
            Logger2.error("SMC.SQMConnectionRecordWriter", "Accumulator is null!");
            return null;
        }

        // collect information to fill in record attributes
        fillRecordAttributes(disconnectReason, connectionData, disconnectedNetwork, record, uploadMegaBytes, downloadMegaBytes);

        // fill out XML record fields

        // connection attributes
        StringBuffer connectionSb = new StringBuffer(1000);
        // Elements appear in the output in the order of these calls.
        record.addAttribute(connectionSb, "startTime");
        record.addAttribute(connectionSb, "endTime");
        record.addAttribute(connectionSb, "sessionId");
        record.addAttribute(connectionSb, "userId");
        record.addAttribute(connectionSb, "profileId");
        record.addAttribute(connectionSb, "connectionStatus");
        record.addAttribute(connectionSb, "connectionStatusCode");
        record.addAttribute(connectionSb, "disconnectReasonCode");
        record.addAttribute(connectionSb, "connectReason");
        record.addAttribute(connectionSb, "clientIPAddress");
        record.addAttribute(connectionSb, "uploadedBytes");
        record.addAttribute(connectionSb, "downloadedBytes");
        record.addAttribute(connectionSb, "baseSessionId");
        record.appendRawAttribute(connectionSb, "connectionDiagnostics");
        String connectionPart = connectionSb.toString();

        // wifi specific attributes
        StringBuffer wifiSb = new StringBuffer(1000);
        record.addAttribute(wifiSb, "loginString");
        record.addAttribute(wifiSb, "clientMacAddress");
        record.addAttribute(wifiSb, "accessPointMacAddress");
        record.addAttribute(wifiSb, "ssid");
        record.addAttribute(wifiSb, "locationDescription");
        record.addAttribute(wifiSb, "locationGroupId");
        record.addAttribute(wifiSb, "locationId");
        record.addAttribute(wifiSb, "loginUrl");
        record.addAttribute(wifiSb, "securityMode");
        record.addAttribute(wifiSb, "accessProcedure");
        record.addAttribute(wifiSb, "authMethod");
        record.addAttribute(wifiSb, "directoryId");
        record.addAttribute(wifiSb, "signalStrength");
        record.appendRawAttribute(wifiSb, "gisReplyMessage");
        String wifiPart = wifiSb.toString();

        String accessProcedure = record.getAttribute("accessProcedure");
        StringBuffer loccLassSb = new StringBuffer(1000);
        record.addAttribute(loccLassSb, "locClass");
        String locClassPart = loccLassSb.toString();


        StringBuffer linkSpeedSb = new StringBuffer(1000);
        record.addAttribute(linkSpeedSb, "linkSpeed");
        // frequency is emitted only when set, while every other attribute in these parts is added
        // unconditionally.
        if (!StringUtils.isNullOrEmpty(record.getAttribute("frequency")))
            record.addAttribute(linkSpeedSb, "frequency");

        String linkSpeedPart = linkSpeedSb.toString();

        // The wifi element joins the connection, wifi, locClass and link-speed parts in that
        // order.
        String wifiString = String.format(" <wifi>\n%s%s%s%s</wifi>\n", connectionPart, wifiPart, locClassPart, linkSpeedPart);

        UserPrefs prefs = UserPrefs.getInstance(context);
        String clientIdTimestamp = prefs.getClientIDTimestamp();
        String clientId = record.getAttribute("clientId");
        // The timestamp comes from preferences, and the id comes from the record attribute that
        // fillRecordAttributes copied from connectionData.
        String clientIdString = String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", clientIdTimestamp, clientId);
        // Reads "companyid", the key that fillRecordAttributes sets from Config.
        String companyIdString = String.format(" <companyId>%s</companyId>\n", record.getAttribute("companyid"));
        String sdkVersionString = String.format(" <sdkVersion>%s</sdkVersion>\n", record.getAttribute("sdkVersion"));
        String stageIndexXml = String.format(" <stage>%s</stage><index>%s</index>\n", record.getAttribute("stage"), record.getAttribute("index"));

        StringBuffer geoLocationSb = new StringBuffer(1000);
        record.addAttribute(geoLocationSb, "latlong");
        record.addAttribute(geoLocationSb, "source");
        String geoLocationPart = geoLocationSb.toString();

        boolean isLocEnabled = RecordUtils.isLocationEnabled(context);

        // geoLocation is included only when RecordUtils.isLocationEnabled returns true,
        // accessProcedure is non-empty and the latlong/source attributes produced some text.
        // Otherwise "" leaves it out of the connection element.
        String geoLocationXml = (isLocEnabled &&
                !(StringUtils.isNullOrEmpty(accessProcedure) || StringUtils.isNullOrEmpty(geoLocationPart))) ?
                String.format("<geoLocation>\n%s</geoLocation>\n", geoLocationPart)
                : "";
        String connectionString = String.format("<connection>%s%s%s%s%s%s</connection>\n\n", clientIdString, companyIdString, sdkVersionString, stageIndexXml, wifiString, geoLocationXml);

        // The record's header and footer wrap the single connection element.
        String recordXml = record.getXMLHeader() +  connectionString + record.getXMLFooter();

        return recordXml;
    }

    /**
     * Sets the fixed and derived attributes that every stop record carries. disconnectedNetwork
     * must be non-null because its fields are read directly.
     */
    public final void fillRecordAttributes(
            int disconnectReason,
            Accumulator connectionData,
            WiFiNetwork disconnectedNetwork,
            SqmConnectionRecord rec,
            double uploadMegaBytes,
            double downloadMegaBytes) {

        // ssid is set only when a NetworkInfo child exists, so a reused record otherwise keeps its
        // previous ssid.
        Accumulator networkInfo = connectionData.getAccumulator("NetworkInfo");
        if (networkInfo != null) {
            String ssid = networkInfo.getValue("ssid");
            rec.setAttribute("ssid", ssid);
        }

        String clientId = connectionData.getValue("clientId");
        rec.setAttribute("clientId", clientId);

        String timeStamp = UserPrefs.getInstance(this.context).getClientIDTimestamp();
        rec.setAttribute("timestamp", timeStamp);

        Config cfg = Config.getInstance(this.context);
        rec.setAttribute("companyid", cfg.getCompanyID());
        // stage "stop", and index "1" set further down, are constants for this record.
        rec.setAttribute("stage", "stop");
        rec.setAttribute("sdkVersion", connectionData.getValue("sdkVersion"));

        String startTime = connectionData.getValue("DisconnectStartTime");
        // A missing start time defaults to the current GMT time from ClientUtil; the end time
        // below works the same way.
        rec.setAttribute("startTime", StringUtils.isNullOrEmpty(startTime) ? ClientUtil.getCurrentGmtTime() : startTime);

        try {
            // sessionId starts as baseSessionId and keeps that value when there is no
            // Authentication child.
            String base_sessionId = connectionData.getValue("baseSessionId");
            String sessionId = base_sessionId;
            Accumulator authentications = connectionData.getAccumulator("Authentication");
            if(authentications != null) {
                // The last child of the Authentication accumulator supplies sessionId. An empty
                // child list throws, the catch logs it, and neither session attribute is set.
                List<AccumulatorNode> children = authentications.children;
                // sessionId should always be the last sessionId
                AccumulatorNode child = children.get((children.size() - 1));
                if (child != null && child instanceof Accumulator) {
                    sessionId = ((Accumulator) child).getValue("sessionId");
                } else {
                    Logger2.error("SMC.SQMConnectionRecordWriter", "Invalid data inside AuthAccumulator");
                }
            }

            rec.setAttribute("sessionId", sessionId);
            rec.setAttribute("baseSessionId", base_sessionId);
        }
        catch (Exception e) {
            // An exception here only skips the two session attributes; the rest of the fill
            // continues.
            Logger2.error("SMC.SQMConnectionRecordWriter", e.getMessage());
        }

        final WiFiNetwork network = disconnectedNetwork;
        rec.setAttribute("accessPointMacAddress", network.bssid);

        // Decimal text of the reason code, so 3 becomes "3".
        String dsconnectReason = String.format("%d", disconnectReason);
        rec.setAttribute("disconnectReasonCode",dsconnectReason);
        rec.setAttribute("signalStrength",String.valueOf(ClientUtil.dbmToPercent(disconnectedNetwork.signalLevel)));

        // intValue truncates toward zero, so 12.9 gives "12" and 0.4 gives "0". The upload and
        // download attributes hold these whole megabyte counts.
        String totalUploadMbytes = String.valueOf(Double.valueOf(uploadMegaBytes).intValue());
        String totalDownloadMbytes = String.valueOf(Double.valueOf(downloadMegaBytes).intValue());

        rec.setAttribute("uploadedBytes",totalUploadMbytes);
        rec.setAttribute("downloadedBytes",totalDownloadMbytes);

        String finishTime = connectionData.getValue("DisconnectEndTime");
        rec.setAttribute("endTime", StringUtils.isNullOrEmpty(finishTime) ? ClientUtil.getCurrentGmtTime() : finishTime);
        rec.setAttribute("index", "1");

        String uid = connectionData.getValue("userId");
        // so this is the login ID
        if (uid == null || uid.equals("cid-00000")) {
            UserPrefs prefs = UserPrefs.getInstance(this.context);
            String username = prefs.getUserName();
            String domain = prefs.getDomain();
            if (domain.length() > 0)
                uid = AppHelpers.concatThreeStrings(username, "@", domain);
        }

        rec.setAttribute("userId",uid);

        String profileId = Config.getInstance(this.context).getProfileID();
        rec.setAttribute("profileId", profileId);
    }

    /**
     * Sets the type and subtype on every record before passing it to the collector, overwriting
     * any earlier values.
     */
    public final void writeRecord(SqmConnectionRecord record) {
        SqmDataCollector collector;
        collector = SqmDataCollector.getInstance(this.context);

        record.recType = "connection";
        record.subRecType = "wifi";

        collector.writeSQMRecord(record);
    }
}
