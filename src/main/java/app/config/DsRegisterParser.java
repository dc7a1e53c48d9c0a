package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads status, errMsg and errCode text from a dsRegisterResponse document.
 */
public class DsRegisterParser extends XmlConfigParser {

	public final String[] statusPath = { "dsRegisterResponse", "status" };
	public final String[] errMsgPath = { "dsRegisterResponse", "errMsg" };
	public final String[] errCodePath = { "dsRegisterResponse", "errCode" };

	// Config values
	public String status = "";
	/**
	 * Fields start empty rather than null, so an absent element reads as "".
	 */
	public String errorMessage = "";
	public String errorCode = "";

	/*
	 * Callback method called by XmlConfigParser. Return true if successful,
	 * false otherwise. Parsing will be terminated if false is returned.
	 * 
	 * @see app.config.XmlConfigParser#processXml(org.xmlpull.v1.XmlPullParser)
	 */
	@Override
	public boolean processXml(XmlPullParser xmlPullParser)
			throws XmlPullParserException {
		// Only end tags are handled, since the values are element text.
		switch (xmlPullParser.getEventType()) {

		case XmlPullParser.END_TAG:
			if (isCurrentPath(statusPath)) {
				status = currentText;
			} else if (isCurrentPath(errMsgPath)) {
				errorMessage = currentText;
			} else if (isCurrentPath(errCodePath)) {
				errorCode = currentText;
			}
			break;
		}
		return true;
	}
}
