/*
 * Reads the rebranding settings from the UIConfig XML: the TitleText and SplashScreenImage texts
 * under ReBrand, taken at their end tags. Each keeps its default until its element ends, and a
 * repeated element overwrites the earlier value.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the UIConfig XML.
 */

public class UiConfigParser extends XmlConfigParser {

    public static final String[] reBrandPath = new String[] {"UIConfig", "ReBrand"};
    public static final String[] titleTextPath = new String[] {"UIConfig", "ReBrand", "TitleText"};
    public static final String[] splashScreenPath = new String[] {"UIConfig", "ReBrand", "SplashScreenImage"};
    public static final String[] networkAlertPath = new String[] {"UIConfig", "ReBrand", "NetworkAlertMsg"};
    public static final String[] logoPath = new String[] {"UIConfig", "ReBrand", "LogoImage"};
    public static final PolicyFileName UI_CONFIG_PATH = new PolicyFileName("UIConfig", "XML");

    // Default values.
    public String titleText = "Open Mobile";
    public String splashScreenImage = "";

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        // Only the end tags of TitleText and SplashScreenImage store anything, and true is
        // returned for every event.
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(reBrandPath)) {
                    String value = parser.getAttributeValue(null, "id");
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(titleTextPath)) {
                    titleText = currentText;
                } else if (isCurrentPath(splashScreenPath)) {
                    splashScreenImage = currentText;
                } else if (isCurrentPath(networkAlertPath)) {
                } else if (isCurrentPath(logoPath)) {
                }
                break;
        }
        return true;
    }
}
