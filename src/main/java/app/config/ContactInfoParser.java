/*
 * Handles pull-parser events for a ContactInformation document. It reads the display attribute
 * when ContactDisplayInfo opens and each child element's text when that child closes. processXml
 * returns true for every event, so parsing continues.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactInfoParser extends XmlConfigParser {
    /**
     * Paths from the ContactInformation root; contactPath is the parent of the six child paths.
     */
    public final String[] companyPath = {"ContactInformation", "ContactDisplayInfo", "Company"};
    public final String[] contactPath = {"ContactInformation", "ContactDisplayInfo"};
    public final String[] emailPath = {"ContactInformation", "ContactDisplayInfo", "Email"};
    public final String[] namePath = {"ContactInformation", "ContactDisplayInfo", "Name"};
    public final String[] otherPath = {"ContactInformation", "ContactDisplayInfo", "Other"};
    public final String[] phonePath = {"ContactInformation", "ContactDisplayInfo", "Phone"};
    public final String[] urlPath = {"ContactInformation", "ContactDisplayInfo", "URL"};

    @Override
    public boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
        switch (xpp.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(this.contactPath)) {
                    xpp.getAttributeValue(null, "display");
                    break;
                }
                break;
            case XmlPullParser.END_TAG:
                // Name is checked on its own, while the other five children share one branch
                // below. All of them are read from currentText at their end tag.
                if (isCurrentPath(this.namePath)) {
                    String name = this.currentText;
                }
                if (isCurrentPath(this.companyPath) || isCurrentPath(this.emailPath) || isCurrentPath(this.phonePath)
                        || isCurrentPath(this.urlPath) || isCurrentPath(this.otherPath)) {
                    String value = this.currentText;
                }
                break;
        }
        return true;
    }

    public void setContactInfoAvailable(boolean available) {

    }
}
