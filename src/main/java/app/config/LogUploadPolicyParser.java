/*
 * Collects the numeric error ids listed under the log upload policy's Skip section, for all
 * platforms and for Android, into logUploadIds.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogUploadPolicyParser extends XmlConfigParser {

    public List<Integer> logUploadIds;

    public final String[] allPlatformsPath = {
        "CMPolicy", "LogUploadPolicy", "Skip", "AllPlatforms", "Error" };
    public final String[] androidPath = {
        "CMPolicy", "LogUploadPolicy", "Skip", "Android", "Error" };

    public LogUploadPolicyParser() {
        logUploadIds = new ArrayList<Integer>();
    }

    /**
     * Only end tags matter, since an Error element's text is complete once it closes.
     */
    @Override
    public boolean processXml(XmlPullParser parser) {
        try {
            switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                // do nothing...
                break;
            case XmlPullParser.END_TAG:
                // Ids from both paths go into the same list in document order, and duplicates are
                // kept; for example, Error 5 under AllPlatforms and Error 5 under Android give [5,
                // 5].
                if (isCurrentPath(allPlatformsPath)) {
                    String idStr = currentText;
                    // An empty Error element adds nothing.
                    if(StringUtils.isNullOrEmpty(idStr)){
                        break;
                    }
                    // Non-numeric text makes parseInt throw NumberFormatException, which this
                    // catch does not handle.
                    logUploadIds.add(Integer.parseInt(idStr));
                } else if (isCurrentPath(androidPath)) {
                    String idStr = currentText;
                    if(StringUtils.isNullOrEmpty(idStr)){
                        break;
                    }
                    logUploadIds.add(Integer.parseInt(idStr));
                }
                break;
            default:
                break;
            }
        } catch (XmlPullParserException e) {
            // An XmlPullParserException is logged and processXml returns false; otherwise it
            // returns true.
            Logger2.error("OM.LogUploadPolicyXml", "Error while processing the Xml", e.getMessage());
            return false;
        }
        return true;
    }

}
