/*
 * Reads a profile document's identity: the id attribute of the Profile element on its start tag,
 * and the account ID, version, status and target platform from child element text on end tags.
 * Name, target bundle version and ReplaceProfile are matched but kept in no field.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileParser extends XmlConfigParser {
    public static final PolicyFileName profileTag = new PolicyFileName("Profile", "XML");
    public final String[] profilePath = {"Profile"};
    public final String[] accountIdPath = {"Profile", "AccountID"};
    public final String[] namePath = {"Profile", "Name"};
    /**
     * Profile/Version and Profile/TargetBundle/Version are distinct paths, so version holds only
     * the Version directly under Profile, never the bundle's.
     */
    public final String[] versionPath = {"Profile", "Version"};
    public final String[] statusPath = {"Profile", "Status"};
    public final String[] replacePath = {"Profile", "ReplaceProfile"};
    public final String[] platformPath = {"Profile", "TargetBundle", "Platform"};
    public final String[] targetVersionPath = {"Profile", "TargetBundle", "Version"};

    public String accountId;
    public String profileId;
    public String version;
    // Flag set to true if this is a test profile.
    public boolean testProfile;
    public String platform;

    public ProfileParser() {
    }

    @Override
    public boolean processXml(final XmlPullParser xpp) throws XmlPullParserException {
        int event;

        event = xpp.getEventType();
        switch (event) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                if (isCurrentPath(profilePath)) {
                    // Read on the start tag because attributes are only available there; null if
                    // the element has no id attribute.
                    profileId = xpp.getAttributeValue(null, "id");
                }
                break;
            case XmlPullParser.TEXT:
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(accountIdPath)) {
                    accountId = currentText;
                } else if (isCurrentPath(namePath)) {
                    // recognized, value not kept
                } else if (isCurrentPath(versionPath)) {
                    version = currentText;
                } else if (isCurrentPath(statusPath)) {
                    // Status text test in any case sets testProfile true; any other text sets it
                    // false, and a later Status element overwrites an earlier one.
                    testProfile = currentText.equalsIgnoreCase("test");
                } else if (isCurrentPath(platformPath)) {
                    platform = currentText;
                } else if (isCurrentPath(targetVersionPath)) {
                    // recognized, value not kept
                } else if (isCurrentPath(replacePath)) {
                    boolean replaceProfile = currentText.equalsIgnoreCase("Yes");
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the platform that this bundle is targeted at.
     *
     * @return String indicating the platform
     */
    public String getPlatform() {
        // Null until a TargetBundle/Platform element has closed.
        return platform;
    }
}
