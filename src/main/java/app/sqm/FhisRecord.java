/*
 * Holds the attributes of one FHIS record and renders them as a complete sqmList XML document. The
 * payload is built from the record's details as JSON, passed through ClientUtil.gzipCompress and
 * then Base64 encoded. Values come from BaseRecord.getAttribute, so every value used here is
 * already XML escaped, including those placed into the JSON. Each file name handed out is also
 * appended to the static pendingFiles list, which all instances share.
 */
package app.sqm;

import android.content.Context;
import android.util.Base64;

import app.sqm2.ClientUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FhisRecord extends BaseRecord implements SqmRecord {

    public static String logTag = "OM.SQMFhisRecord";

    /**
     * Shared by every FhisRecord; holds the full paths of record files, in the order their names
     * were first produced, with no duplicates.
     */
    public static List<String> pendingFiles = new ArrayList<String>();


    @Override
    public String getRecType() {
        // no op
        return null;
    }

    public void setRecType(String type) {
        // no op
    }

    @Override
    public String getSubRecType() {
        // no op
        return null;
    }

    /**
     * Always false for FHIS records, whereas IseelDiagRecord reports true.
     */
    @Override
    public boolean appendFile() {
        return false;
    }

    @Override
    public boolean containsAttribute(String key) {
        return super.containsKey(key);
    }

    @Override
    public String getAtrributeValue(String key) {
        return super.get(key);
    }

    @Override
    public String getFileName(Context context) {
        // The name is <ssid>-<extAttr2>-<seconds>-sqm_fhis.xml inside the app's SQM directory. For
        // ssid Cafe, extAttr2 abc and time 1000 this gives Cafe-abc-1000-sqm_fhis.xml. Two calls
        // within the same second give the same path, which is listed only once.
        long fileTs = getCurrentUnixTime();
        String fileName = getAttribute("ssid") + "-" + getAttribute("extAttr2") + "-" + fileTs + "-sqm_fhis.xml";

        // Adding at index size() appends to the end of the list.
        int fileIndex = pendingFiles.size();

        File file = new File(context.getDir("SQM",0), fileName);

        if (pendingFiles != null && !pendingFiles.contains(file.toString())) {
            pendingFiles.add(fileIndex, file.toString());
        }

        return file.toString();
    }

    @Override
    public String getSQMLogFileName(Context context){
        // Builds the same path as getFileName and records it in pendingFiles the same way, so
        // either call registers the file.
        long fileTs = getCurrentUnixTime();
        String fileName = getAttribute("ssid") + "-" + getAttribute("extAttr2") + "-" + fileTs + "-sqm_fhis.xml";

        int fileIndex = pendingFiles.size();

        File file = new File(context.getDir("SQM",0), fileName);

        if (pendingFiles != null && !pendingFiles.contains(file.toString())) {
            pendingFiles.add(fileIndex, file.toString());
        }

        return file.toString();
    }

    /**
     * FHIS record XML format
     *
     <sqmList>
     <diag>
     <extAttr1>...</extAttr1>
     <extAttr2>...</extAttr2>
     <extAttr3>...</extAttr3>
     <extAttr4>...</extAttr4>
     <payload payloadType="fhis" version="3" timestamp="...">Base64 encoded payload</payload>
     </diag>
     </sqmList>
     */
    @Override
    public String getFormattedRecord(Context context) {

        StringBuffer sb = new StringBuffer(1024);
        addAttribute(sb,"extAttr1");
        addAttribute(sb,"extAttr2");
        addAttribute(sb,"extAttr3");
        addAttribute(sb,"extAttr4");

        JSONObject jobj = new JSONObject();
        putAttributeIfPresent(jobj,"probeURL");
        putAttributeIfPresent(jobj,"captivePageSource");
        putAttributeIfPresent(jobj,"ssid");
        putAttributeIfPresent(jobj,"bssid");
        putAttributeIfPresent(jobj,"regexMatch");
        putAttributeIfPresent(jobj,"regex");
        putAttributeIfPresent(jobj,"fhisconfig");
        putAttributeIfPresent(jobj,"fhisActionsQueue");

        // The JSON holds only the attributes that are set and non-empty. NO_WRAP keeps line breaks
        // out of the encoded payload inside the XML element.
        String encodedPayLoad = Base64.encodeToString(ClientUtil.gzipCompress(jobj.toString()), Base64.NO_WRAP);
        // Payload type fhis, version 3, and a timestamp in whole seconds; the encoded text sits
        // between single spaces inside the element.
        sb.append(String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "fhis", 3, getCurrentUnixTime(), encodedPayLoad));

        StringBuffer xmlRecord = new StringBuffer(1024);
        // Unlike the iSeel diag record, the sqmList and diag wrappers are added here, so each
        // formatted record stands alone as a document.
        xmlRecord.append(String.format("<sqmList><diag>%s</diag></sqmList>", sb));
        return xmlRecord.toString();
    }

    public long getCurrentUnixTime() {
        long currentTimeStamp = System.currentTimeMillis()/1000;
        return currentTimeStamp;
    }

    public final void putAttributeIfPresent(JSONObject jobj, String attributeName) {

        try {
            // getAttribute returns an empty string for a missing key, so missing and empty values
            // are both left out of the JSON. A JSONException is logged and the key is skipped.
            if (!StringUtils.isNullOrEmpty(getAttribute(attributeName))) {
                jobj.put(attributeName, getAttribute(attributeName));
            }
        } catch (JSONException e) {
            Logger2.error(logTag, e.getMessage());
        }
    }

    public void addAttribute(StringBuffer sb, String attributeName) {
        String attributeValue = getAttribute(attributeName);

        if (attributeValue != null && attributeValue.length() > 0) {
            sb.append(String.format("<%s>%s</%s>\n",attributeName,attributeValue,attributeName));
        }
    }

    @Override
    public SqmRecordResult setAttribute(String name, String value)
    {
        // An empty or null name is rejected without changing the table. A null value is stored as
        // an empty string, since Hashtable refuses null values.
        if (name == null || name.length() == 0) {
            return SqmRecordResult.ERR_FAIL_INVALID_INPUT_PARAMS;
        }
        if (value == null) {
            value = "";
        }
        super.put(name, value);
        return SqmRecordResult.ERR_SUCCESS;
    }
}
