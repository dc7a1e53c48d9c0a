/*
 * Holds one false-positive report and turns it into a diag XML element, which SqmDataCollector
 * appends to sqm_false_positive.xml. getFormattedRecord emits up to three extAttr elements and a
 * payload element whose body is JSON built by buildFprJson. That JSON holds the reasonCode, the
 * bssids list when it is non-empty, and a Loc object from buildLocationJson when a latitude or
 * longitude is set. getSendFileName gives the name SqmFalsePositiveHelper renames the log to
 * before upload. getXMLHeader and getXMLFooter wrap that file's many diag elements in one sqmList
 * element.
 */
package app.sqm;

import android.content.Context;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqmFalsePositiveRecord  extends BaseRecord implements SqmRecord {
	
	public String recType;
	public String subRecType;
    public static String TAG ="OM.SQMFalsePositiveRecord";
    //Extended Attr
    public List<String> bssids;

	@Override
	public String getRecType()
	{
		return recType;
	}
	
	@Override
	public String getFormattedRecord(Context context) {
        StringBuffer data = new StringBuffer(1024);
		addAttribute(data, "extAttr1");
		addAttribute(data, "extAttr2");
		addAttribute(data, "extAttr3");
        JSONObject apdata = new JSONObject();
        // The timestamp is taken when the record is formatted.
        long ts = System.currentTimeMillis();
        try {
            // A JSON error is logged, and the payload then carries an object without the fpr key.
            apdata.put("fpr", buildFprJson());
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
		// Produces, for example, payloadType="fpr" version="2" with the current millisecond
		// timestamp around text such as {"fpr":{"reasonCode":"..."}}.
		data.append(String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "fpr", 2, ts, apdata.toString()));

        return String.format("<diag>%s</diag>", data.toString());
	}
	
	@Override
	public boolean appendFile()
	{
		// True, so each record is appended and the file keeps growing until SqmFalsePositiveHelper
		// renames it for sending.
		return true;
	}
	
	@Override
	public String getSQMLogFileName(Context context) 
	{
		// The log name equals the main file name, so writeToDisk's companion copy becomes
		// sqm_false_positive.xml.txt.
		return getFileName(context);
	}
	
	@Override
	public String getFileName(Context context)
	{
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_false_positive.xml").toString();
	}

	public String getSendFileName(Context context)
	{
		return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_sqm_false_positive.xml").toString();
	}

    public void addAttribute(StringBuffer stbr , String attrName)
    {
        String value = getAttribute(attrName);
        if(value != null && value.length() > 0)
        {
            stbr.append(String.format("<%s>%s</%s>\n", attrName, value,attrName ));
        }
    }

    /**
     * Build the false positive Json Payload
     * @return JSONObject representing the false positive payload
     */
    public final JSONObject buildFprJson() {
        JSONObject fpr = new JSONObject();
        try {
            // org.json's put removes a key given a null value, so a missing reasonCode leaves the
            // key out.
            fpr.put("reasonCode", getAttribute("reasonCode"));
            JSONArray bssids = null;
            if(this.bssids != null && this.bssids.size() > 0) {
                bssids = new JSONArray();
                for (String bssid : this.bssids) {
                    bssids.put(bssid);
                }
            }
            if(bssids != null) {
                fpr.put("BSSIDs", bssids);
            }
            String curLat = getAttribute("Lat");
            String curLong = getAttribute("Lon");
            // Either coordinate alone is enough to add Loc; buildLocationJson then copies Lat, Lon
            // and Source, and any that are null are left out.
            if(!StringUtils.isNullOrEmpty(curLat) || !StringUtils.isNullOrEmpty(curLong)) {
                //Build client location
                JSONObject location = buildLocationJson();
                fpr.put("Loc", location);
            }

        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        return fpr;
    }

    /**
     * Build Location Json Payload
     * @return JSONObject representing Location payload
     */
    public final JSONObject buildLocationJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Lat", getAttribute("Lat"));
            jObj.put("Lon", getAttribute("Lon"));
            jObj.put("Source", getAttribute("Source"));
        } catch (JSONException e) {
            Logger2.error(TAG, e.getMessage());
        }
        return jObj;
    }

    public String getXMLHeader() {

        String header = "<sqmList>";
        return header;
    }

    public String getXMLFooter()
    {
        String footer = "</sqmList>";
        return footer;
    }


	@Override
	public boolean containsAttribute(String attrName){
		return containsKey(attrName);
	}
	@Override
	public String getAtrributeValue(String attrName){
		return get(attrName);
	}

	@Override
	public String getSubRecType() {
		return subRecType;
	}
}
