/*
 * Builds a map from each Resource's ID attribute to the text of its Value element.
 */
package app.config;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to parse the resource xml file.
 */
public class ResourceXmlParser extends XmlConfigParser {

    public final String[] resourcePath = { "Resources", "Resource" };
    public final String[] resourceValuePath = { "Resources", "Resource", "Value" };

    public String currentResourceId = "";
    public String currentResourceValue = "";
    public Map<String, String> resourceValues = new HashMap<String, String>();

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        int token = parser.getEventType();
        switch (token) {
        case XmlPullParser.START_TAG:
            if (this.isCurrentPath(resourcePath)) {
                // The ID is kept until the next Resource start tag, so later end tags still use
                // it.
                currentResourceId = parser.getAttributeValue(null, "ID");
            }
            break;
        case XmlPullParser.END_TAG:
            if (this.isCurrentPath(resourceValuePath)) {
                currentResourceValue = currentText;
            }
            // Runs on every end tag, not just Value, so the current pair is written again at the
            // Resource end. For example, Resource ID "a" with Value "x" gives a→x at both end
            // tags, and the map ends with one entry per id.
            resourceValues.put(currentResourceId, currentResourceValue);
            break;
        default:
            break;
        }
        return true;
    }

}
