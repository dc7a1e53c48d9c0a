/*
 * Reads a prelogin reply with the pull-parser loop inherited from CaptchaParser, storing results
 * in a PreLoginMessage instead of the captcha fields. parse cuts the input down to the
 * WISPAccessGatewayParam element and hands it to processXmlResponse, which keeps pathStack and
 * currentText up to date and calls the overridden processXml for each token. On each end tag
 * processXml matches the three-level path under PreLogin or PreLoginStatusReply and passes the
 * element's text to setGISTagValue. initialize must run before parse so that info holds a
 * PreLoginMessage.
 */
package gis.message;

import app.device.state.StringUtils;
import app.util.AppHelpers;
import logging.connection.ConnectionLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreLoginParser extends CaptchaParser {

	/**
	 * Each path lists element names from the root down and must match pathStack exactly in length
	 * and spelling.
	 */
	public final String[] messageTypePath = { "WISPAccessGatewayParam",
			"PreLogin", "MessageType" };

	public final String[] responseCodePath = { "WISPAccessGatewayParam",
			"PreLogin", "ResponseCode" };

	public final String[] preLoginMethodPath = { "WISPAccessGatewayParam",
			"PreLogin", "PreLoginMethod" };

	public final String[] preLoginUrlPath = { "WISPAccessGatewayParam",
			"PreLogin", "PreLoginURL" };

	public final String[] retryLimitPath = { "WISPAccessGatewayParam",
			"PreLogin", "RetryLimit" };
	
	public final String[] preLoginResultsUrlPath = { "WISPAccessGatewayParam",
			"PreLogin", "PreLoginResultsURL" };
	
	/** statusReplyType **/
	public final String[] statusMessageTypePath = { "WISPAccessGatewayParam",
			"PreLoginStatusReply", "MessageType" };
	
	/** statusReplyType **/
	public final String[] statusResponseCodePath = { "WISPAccessGatewayParam",
			"PreLoginStatusReply", "ResponseCode" };
	
	/** statusReplyType **/
	public final String[] statusRetryCountPath = { "WISPAccessGatewayParam",
			"PreLoginStatusReply", "RetryCount" };

	@Override
	public boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		String theTag;
		int eventType = parser.getEventType();
		switch (eventType) {
		// Start tags need no work here; processXmlResponse has already pushed the name and cleared
		// currentText.
		case XmlPullParser.START_TAG:
			break;
		case XmlPullParser.END_TAG: {
			// depending on where we are on the path fill in the
			// appropriate attribute
			if (isCurrentPath(messageTypePath) || isCurrentPath(statusMessageTypePath) ) {
				theTag = "MessageType";
			} else if (isCurrentPath(responseCodePath) || isCurrentPath(statusResponseCodePath)) {
				theTag = "ResponseCode";
			} else if (isCurrentPath(preLoginMethodPath)) {
				theTag = "PreLoginMethod";
			} else if (isCurrentPath(preLoginUrlPath)) {
				theTag = "PreLoginURL";
			} else if (isCurrentPath(retryLimitPath)) {
				theTag = "RetryLimit";
			} else if (isCurrentPath(preLoginResultsUrlPath)) {
				theTag = "PreLoginResultsURL";
			} else if (isCurrentPath(statusRetryCountPath)) {
				theTag = "RetryCount";
			} else {
				return true;
			}
			// currentText holds the last text seen since the matching start tag, so an element
			// with no text passes an empty string, which fails the integer parse for numeric
			// fields.
			setGISTagValue(theTag, currentText);
			break;
		}
		}
		return true;
	}

	@Override
	public void setGISTagValue(String tagName, String tagValue) {
		ConnectionLogger
				.i(
						"OM.CaptchaMessageParser",
						AppHelpers
								.concatFourObjects("GIS Tag Name: ", tagName,
										" GIS Tag value:", tagValue));

		// The cast fails unless initialize stored a PreLoginMessage in info.
		PreLoginMessage preloginMessage = (PreLoginMessage) info;

		if (tagName.equalsIgnoreCase("PreLoginMethod")) {
			preloginMessage.preLoginMethod = tagValue;
		} else if (tagName.equalsIgnoreCase("PreLoginURL")) {
			preloginMessage.preLoginUrl = tagValue;
		} 
		else if (tagName.equalsIgnoreCase("PreLoginResultsURL")) {
			preloginMessage.preLoginResultsUrl = tagValue;
		} else if (tagName.equalsIgnoreCase("RetryLimit")) {
			// A non-numeric value throws NumberFormatException out through processXml;
			// processXmlResponse catches it, stops reading and returns false, keeping fields
			// already set.
			preloginMessage.retryLimit = Integer.parseInt(tagValue.trim());
		} else if (tagName.equals("RetryCount")) {
			preloginMessage.retryCount = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("MessageType")) {
			preloginMessage.messageType = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("ResponseCode")) {
			preloginMessage.responseCode = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("ReplyMessage")) {
			preloginMessage.setReplyMessage(tagValue);
		}
	}

	@Override
	public void initialize() {
		info = new PreLoginMessage();
	}
	
	@Override
	public boolean parse(String xml)
    {
        ConnectionLogger.i("OM.CaptchaMessageParser", "start parse");
        
        if( StringUtils.isNullOrEmpty(xml) )
        {
            ConnectionLogger.e("OM.CaptchaMessageParser", "no gis response found");
            return false;
        }
        
        int startTagPos = xml.indexOf("<WISPAccessGatewayParam");
        if( startTagPos < 0 )
        {
            ConnectionLogger.e("OM.CaptchaMessageParser", "no start tag found");
            return false;
        }
        
        int endTagPos = xml.indexOf("</WISPAccessGatewayParam");
        if( endTagPos < 0 )
        {
            ConnectionLogger.e("OM.CaptchaMessageParser", "no end tag found");
            return false;
        }
        // 24 is the length of "</WISPAccessGatewayParam", so endTagPos lands on the character
        // after the name and the end index endTagPos + 1 includes it; with the close tag at 100,
        // the cut ends at index 124 inclusive.
        endTagPos += 24;
        xml = xml.substring(startTagPos, endTagPos + 1);
        // Returns what processXmlResponse reports.
        return processXmlResponse(xml);
    } 


}
