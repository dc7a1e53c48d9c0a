/*
 * Turns the pull events of an authorization response into public fields, acting only on END_TAG
 * events: when the element just closed matches one of five fixed paths, the element text held by
 * the base class in currentText is copied into the matching field. The result element decides the
 * authorized flag, and toString prints every field but shows the pin only as empty or not empty.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.StringUtils;

/**
 * Parses the response files of type AuthorizationResponse
 */
public class AuthorizationResponseParser extends XmlConfigParser {
    /**
     * Each path lists the element names leading to one field, so the same element name under a
     * different parent is not matched.
     */
    public final String[] authorizationResultPath = {"authorizationResponse", "result"};
    public final String[] actionPath = {"authorizationResponse", "action"};
    public final String[] profileIdPath = {"authorizationResponse", "profile", "profileId"};
    public final String[] pinPath = {"authorizationResponse", "profile", "pin"};
    public final String[] reasonPath = {"authorizationResponse", "reason"};

    public String profileId = "";
    public String pin = "";
    public boolean authorized = false;
    public String reason = null;
    public String action = null;

    @Override
    public boolean processXml(final XmlPullParser xpp) throws XmlPullParserException {
        int event;

        event = xpp.getEventType();
        switch (event) {
        case XmlPullParser.START_DOCUMENT:
            break;
        case XmlPullParser.START_TAG:
            break;
        case XmlPullParser.TEXT:
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(authorizationResultPath)) {
                // Only the text Authorized, in any letter case, sets the flag; Rejected or any
                // other text leaves it as it was, and nothing sets it back to false, so a later
                // result element cannot undo an earlier Authorized.
                if (currentText.equalsIgnoreCase("Authorized"))
                    authorized = true;
            } else if (isCurrentPath(actionPath)) {
                action = currentText;
            } else if (isCurrentPath(profileIdPath)) {
                profileId = currentText;
            } else if (isCurrentPath(pinPath)) {
                pin = currentText;
            } else if (isCurrentPath(reasonPath)) {
                reason = currentText;
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Returns the action string contained in the XML.
     *
     * @return the action string
     */
    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("AuthorizationResponse [")
                .append("\n action\t= ").append(action)
                .append("\n reason\t= ").append(reason)
                .append("\n result\t= ").append((authorized)?"Authorized" : "Rejected")
                .append("\n profileid\t= ").append(profileId)
                .append("\n pin\t\t= ").append((StringUtils.isNullOrEmpty(pin))?"empty" : "not empty")
                .append("\n]")
                .toString();
    }
}
