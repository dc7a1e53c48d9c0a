/*
 * Turns the key/value attributes held by the inherited record into one XML connection entry and
 * tells callers where to store it. getFormattedRecord builds four fragments (session, location,
 * locClass and link info) with addAttribute and wraps them in <wifi>. It prefixes client, company,
 * SDK version and stage/index elements, appends an optional <geoLocation>, and encloses everything
 * in <connectionList>. getFileName gives a new timestamped path in a queue directory, while
 * getSQMLogFileName gives one fixed path.
 */
package app.sqm2;

import android.content.Context;

import app.config.UserPrefs;
import app.demeter.RecordUtils;
import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.sqm.BaseRecord;
import app.sqm.SqmRecord;
import app.util.AppHelpers;

import java.io.File;

public class SqmConnectionRecord extends BaseRecord implements SqmRecord {
    public String subRecType;
    public String recType;

    /**
     * Uses the same tag format as addAttribute but reads getRawAttribute and checks only length,
     * so the raw value must not be null; an empty value emits nothing.
     */
    public void appendRawAttribute(StringBuffer sb, String tag) {
        String attrValue = getRawAttribute(tag);
        if (attrValue.length() > 0) {
            String format = "<%s>%s</%s>\n";
            String record = String.format(format, tag, attrValue, tag);
            sb.append(record);
        }
    }

    /**
     * Skips null or empty values, so an absent attribute produces no element; ssid = Cafe yields
     * <ssid>Cafe</ssid> plus a newline.
     */
    public void addAttribute(StringBuffer sb, String tag) {
        String attrValue = getAttribute(tag);
        if (attrValue != null && attrValue.length() > 0) {
            String format = "<%s>%s</%s>\n";
            String record = String.format(format, tag, attrValue, tag);
            sb.append(record);
        }
    }

    /**
     * getFormattedRecord writes these same wrapper tags itself rather than calling these methods.
     */
    public String getXMLHeader() {
        return "<connectionList>";
    }

    public String getXMLFooter() {
        return "</connectionList>";
    }

    public boolean containsAttribute(String attribute) {
        return containsKey(attribute);
    }

    public String getAtrributeValue(String attribute) {
        return get(attribute);
    }

    public boolean appendFile() {
        return true;
    }

    public String getFileName(Context context) {
        // The name uses the current millisecond. If that file exists, one retry uses a freshly
        // read time plus one, and the result is returned without checking again. For example, if
        // sqm_connection_1000.xml is taken and the clock has not moved, the result is
        // sqm_connection_1001.xml.
        File dir = AppUtils.getSubDirectory(context, "SQM", "Queued/SQMConnection");
        String name = AppHelpers.wrapStringBuilder("sqm_connection_")
                .append(System.currentTimeMillis())
                .append(".xml")
                .toString();
        File file = new File(dir, name);
        if (file.exists()) {
            name = AppHelpers.wrapStringBuilder("sqm_connection_")
                    .append(System.currentTimeMillis() + 1)
                    .append(".xml")
                    .toString();
            file = new File(dir, name);
        }
        return file.toString();
    }

    public String getFormattedRecord(Context context) {
        // put together the wifi sub-record

        StringBuffer sb = new StringBuffer(1000);
        addAttribute(sb, "startTime");
        addAttribute(sb, "endTime");
        addAttribute(sb, "sessionId");
        addAttribute(sb, "userId");
        addAttribute(sb, "profileId");
        addAttribute(sb, "connectionStatus");
        addAttribute(sb, "connectionStatusCode");
        addAttribute(sb, "disconnectReasonCode");
        addAttribute(sb, "connectReason");
        addAttribute(sb, "clientIPAddress");
        addAttribute(sb, "uploadedBytes");
        addAttribute(sb, "downloadedBytes");
        addAttribute(sb, "baseSessionId");
        appendRawAttribute(sb, "connectionDiagnostics");
        // Every element ends in a newline, so the fragments are concatenated directly.
        String wifiConnect = sb.toString();

        // put together the location sub-record

        sb = new StringBuffer(1000);
        addAttribute(sb, "loginString");
        addAttribute(sb, "clientMacAddress");
        addAttribute(sb, "accessPointMacAddress");
        addAttribute(sb, "ssid");
        addAttribute(sb, "locationDescription");
        addAttribute(sb, "locationGroupId");
        addAttribute(sb, "locationId");
        addAttribute(sb, "loginUrl");
        addAttribute(sb, "securityMode");
        addAttribute(sb, "accessProcedure");
        addAttribute(sb, "authMethod");
        addAttribute(sb, "directoryId");
        addAttribute(sb, "signalStrength");
        appendRawAttribute(sb, "gisReplyMessage");
        String locCoupon = sb.toString();

        // Read now because an empty accessProcedure later suppresses the geoLocation block.
        String accessProcedureValue = getAttribute("accessProcedure");

        // put together the coupon sub-record

        sb = new StringBuffer(1000);
        addAttribute(sb, "locClass");
        String couponRecords = sb.toString();

        sb = new StringBuffer(1000);

        addAttribute(sb, "linkSpeed");

        if (!StringUtils.isNullOrEmpty(getAttribute("frequency"))) {
            addAttribute(sb, "frequency");
        }

        String connection_Info = sb.toString();

        // complete the wifi record

        String mac = String.format(" <wifi>\n%s%s%s%s</wifi>\n", wifiConnect, locCoupon, couponRecords, connection_Info);

        // completing the device record

        UserPrefs prefs = UserPrefs.getInstance(context);
        // The client ID timestamp comes from UserPrefs, not from this record's attributes.
        String deviceId = prefs.getClientIDTimestamp();

        // Unlike addAttribute, these elements are always written, and if getAttribute returns
        // null, String.format prints the text null. The company value is read under the key
        // companyid.
        String strClientID = String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", deviceId, getAttribute("clientId"));
        String strCompanyID = String.format(" <companyId>%s</companyId>\n", getAttribute("companyid"));
        String strVersion = String.format(" <sdkVersion>%s</sdkVersion>\n", getAttribute("sdkVersion"));

        String stageIndex = String.format(" <stage>%s</stage><index>%s</index>\n", getAttribute("stage"), getAttribute("index"));

        StringBuffer geoLocationSB = new StringBuffer(1000);

        addAttribute(geoLocationSB, "latlong");
        addAttribute(geoLocationSB, "source");

        String geoLocation = geoLocationSB.toString();

        StringBuilder sbTotalRecords = new StringBuilder();

        sbTotalRecords.append("<connectionList>");

        String strGeoInfo = "";
        // geoLocation appears only when RecordUtils.isLocationEnabled is true, accessProcedure is
        // non-empty, and at least one of latlong or source was written.
        if (RecordUtils.isLocationEnabled(context) && !StringUtils.isNullOrEmpty(accessProcedureValue) && !StringUtils.isNullOrEmpty(geoLocation)) {
            strGeoInfo = String.format("<geoLocation>\n%s</geoLocation>\n", geoLocation);
        }

        // Child order is fixed: clientId, companyId, sdkVersion, stage and index, wifi, then the
        // optional geoLocation.
        String connection = String.format("<connection>%s%s%s%s%s%s</connection>\n\n",
                strClientID,
                strCompanyID,
                strVersion,
                stageIndex,
                mac,
                strGeoInfo);
        sbTotalRecords.append(connection);
        sbTotalRecords.append("</connectionList>");

        return sbTotalRecords.toString();
    }

    public String getRecType() {
        return recType;
    }

    /**
     * Unlike getFileName, this always names the same file in the app-private SQM directory
     * obtained from Context.getDir.
     */
    public String getSQMLogFileName(Context context) {
        File filesDirectory = context.getDir("SQM", Context.MODE_PRIVATE);
        return new File(filesDirectory, "sqm_connection.xml").toString();
    }

    public String getSubRecType() {
        return subRecType;
    }

    public void setRecType(String recType) {
        this.recType = recType;
    }

    public void setSubRecType(String subRecType) {
        this.subRecType = subRecType;
    }
}
