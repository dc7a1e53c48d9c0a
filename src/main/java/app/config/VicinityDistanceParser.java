package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the vicinity distance value from the non-portal curation policy.
 */
public class VicinityDistanceParser extends XmlConfigParser {
    public static final String[] vicinityPaths = {"CMPolicy",
            "NonPortalCurationPolicy", "VicinityDistance" };

    /**
     * -1 remains when the element is absent.
     */
    public double vicinityDistance = -1;

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        if (parser.getEventType() == XmlPullParser.END_TAG) {
            if (isCurrentPath(vicinityPaths)) {
            	// Runs on the end tag, so currentText holds the element's text; if there are
            	// several such elements, the last one wins.
            	vicinityDistance = Double.parseDouble(currentText);
            }
        }
        return true;
    }
}
