/*
 * Holds one iSeel diag record and renders it as a single diag element whose payload is a JSON
 * object carrying the nai value. The record file and send file have fixed names in the app's SQM
 * directory, so every record maps to the same file, and appendFile reports true. getXMLHeader and
 * getXMLFooter supply the sqmList wrapper that IseelDiagHelper places around the file's whole
 * content when sending.
 */
package app.sqm;

import android.content.Context;

import app.device.state.Logger2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IseelDiagRecord extends BaseRecord implements SqmRecord {

    /**
     * Set directly by IseelDiagHelper before writing, and read only in getFormattedRecord.
     */
    public String nai;
    public String recType;
    public String subRecType;

    @Override
    public String getRecType() {
        return recType;
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    @Override
    public boolean appendFile() {
        return true;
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
        // A fixed name, so getFileName and getSQMLogFileName always return the same path.
        String fileName = "iseel_diag.xml";
        File file = new File(context.getDir("SQM",0), fileName);
        return file.toString();
    }

    @Override
    public String getSQMLogFileName(Context context){
        return getFileName(context);
    }

    /**
     * Lives in the same SQM directory as the record file, so the helper can rename one to the
     * other.
     */
    public String getSendFileName(Context context) {
        File f = new File(context.getDir("SQM",0), "sending_iseel_diag.xml");
        return f.toString();
    }

    public String getXMLHeader() {
        return "<sqmList>";
    }

    public String getXMLFooter() {
        return "</sqmList>";
    }

    /**
     * iSeel diag record XML format
     *
     <diag xsi:noNamespaceSchemaLocation="diag.xsd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
     <extAttr1>...</extAttr1>
     <extAttr2>...</extAttr2>
     <extAttr3>...</extAttr3>
     <extAttr4>...</extAttr4>
     <payload payloadType="iseelcheck" version="1" timestamp="...">{"iseelRequestDetails":{"nai":"..."}}</payload>
     </diag>
     */
    @Override
    public String getFormattedRecord(Context context) {
        StringBuffer sb = new StringBuffer(1024);
        addAttribute(sb,"extAttr1");
        addAttribute(sb,"extAttr2");
        addAttribute(sb,"extAttr3");
        addAttribute(sb,"extAttr4");

        // Stays empty if building the JSON fails, which gives an empty payload element.
        String diagInfo = "";
        try {
            JSONObject naiObj = new JSONObject();
            naiObj.put("nai", nai);

            JSONObject iseelPayloadObj = new JSONObject();
            iseelPayloadObj.put("iseelRequestDetails", naiObj);
            diagInfo = iseelPayloadObj.toString();
        } catch(JSONException e) {
            Logger2.error("OM.SQMIseelDiagRecord", e.getMessage());
        }

        // Payload type iseelcheck, version 1. The timestamp here is in milliseconds from
        // System.currentTimeMillis, not in seconds as in FhisRecord.
        sb.append(String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\">%s</payload>", "iseelcheck", 1, System.currentTimeMillis(), diagInfo));

        StringBuffer xmlRecord = new StringBuffer(1024);
        // No sqmList wrapper is emitted, so the diag elements gathered in the file are wrapped
        // once, by the helper at send time.
        xmlRecord.append(String.format("<diag %s>\n%s\n</diag>", "xsi:noNamespaceSchemaLocation=\"diag.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", sb));

        return xmlRecord.toString().toString();
    }

    public void addAttribute(StringBuffer sb, String attributeName) {
        String attributeValue = getAttribute(attributeName);

        if (attributeValue != null && attributeValue.length() > 0) {
            sb.append(String.format("<%s>%s</%s>\n",attributeName,attributeValue,attributeName));
        }
    }
}
