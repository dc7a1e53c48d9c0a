package gis.message;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import logging.connection.ConnectionLogger;
import app.util.AppHelpers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull-parser base that tracks the element path in pathStack. It keeps the last CaptchaReply or
 * CaptchaPollReply values in its own fields, and GisAndCaptchaParser copies them into its message.
 */
public class CaptchaParser extends GisMessageParser {

	public String currentText;

	public int messageType;

	public int responseCode;

	public int retry;

	public String replyMessage;

	public final String[] captchaReplyPath = { "CaptchaReply" };

	public final String[] captchaPollReplyPath = { "CaptchaPollReply" };

	public final String[] captchaReplyMessageTypePath = { "CaptchaReply",
			"MessageType" };

	public final String[] captchaReplyResponseCodePath = { "CaptchaReply",
			"ResponseCode" };

	public final String[] captchaReplyRetryPath = { "CaptchaReply", "Retry" };

	public final String[] captchaReplyMessagePath = { "CaptchaReply",
			"ReplyMessage" };

	public final String[] captchaPollMessageTypePath = { "CaptchaPollReply",
			"MessageType" };

	public final String[] captchaPollResponseCodePath = {
			"CaptchaPollReply", "ResponseCode" };

	public final String[] captchaPollRetryPath = { "CaptchaPollReply",
			"Retry" };

	public final String[] captchaPollMessagePath = { "CaptchaPollReply",
			"ReplyMessage" };

	/** path stack to follow when processing the document */
	public ArrayList<String> pathStack = new ArrayList<String>();

	public boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		String theTag;
		int eventType = parser.getEventType();
		switch (eventType) {
		// pathStack already includes the opened element here, so [CaptchaReply] matches at its own
		// start tag.
		case XmlPullParser.START_TAG:

			if (isCurrentPath(captchaReplyPath))
				ConnectionLogger.i("OM.CaptchaMessageParser",
						"Processing CaptchaReply");
			else if (isCurrentPath(captchaPollReplyPath))
				ConnectionLogger.i("OM.CaptchaMessageParser",
						"Processing CaptchaPollReply");

			break;
		case XmlPullParser.END_TAG: {
			// depending on where we are on the path fill in the
			// appropriate attribute
			if (isCurrentPath(captchaReplyMessageTypePath)
					|| isCurrentPath(captchaPollMessageTypePath)) {
				theTag = "MessageType";
			} else if (isCurrentPath(captchaReplyResponseCodePath)
					|| isCurrentPath(captchaPollResponseCodePath)) {
				theTag = "ResponseCode";
			} else if (isCurrentPath(captchaReplyRetryPath)
					|| isCurrentPath(captchaPollRetryPath)) {
				theTag = "Retry";
			} else if (isCurrentPath(captchaReplyMessagePath)
					|| isCurrentPath(captchaPollMessagePath)) {
				theTag = "ReplyMessage";
			} else {
				return true;
			}
			setCaptchaValue(theTag, currentText);
			break;
		}
		}
		return true;
	}

	/**
	 * Case-insensitive scan. It finds the first occurrence of the name, skips to the next '>',
	 * then takes the trimmed text up to the '<' before the name's next occurrence. Example:
	 * "<Retry>3</Retry>" gives "3". Returns null when an occurrence or the '>' is missing, or on
	 * an exception.
	 */
	public final String extractTagValue(String xmlBuffer, String tagName) {
		try {
			String xmlBufferLower = xmlBuffer.toLowerCase();
			tagName = tagName.toLowerCase();

			int tagIndex = xmlBufferLower.indexOf(tagName);

			if (tagIndex >= 0) {
				int endTagIndex = xmlBufferLower.indexOf(">", tagIndex);
				if (endTagIndex >= 0) {
					endTagIndex++;

					tagIndex = xmlBufferLower.indexOf(tagName, endTagIndex);
					if (tagIndex >= 0) {
						tagIndex = xmlBufferLower.lastIndexOf("<", tagIndex);
						if (endTagIndex <= tagIndex) {
							// text between the opening and the closing tag
							return xmlBuffer.substring(endTagIndex, tagIndex)
									.trim();
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			ConnectionLogger.e("OM.CaptchaMessageParser", e.getMessage());
			return null;
		}
	}

	/**
	 * looks at the current path versus the path to test for to see if we are
	 * evaluating the same thing.
	 * 
	 * @param path
	 *            path to test
	 * @return true if this is the same path false if not
	 */
	public boolean isCurrentPath(String[] path) {
		// Matches only the whole stack from the root, element by element and case-sensitively.
		// Example: [CaptchaReply, Retry] matches captchaReplyRetryPath but not a Retry nested one
		// level deeper.
		boolean result = true;

		if (path.length == pathStack.size()) {
			for (int i = 0; i < path.length; i++) {
				if (!pathStack.get(i).equals(path[i])) {
					result = false;
					break;
				}
			}
		} else // had different number of elements
		{
			result = false;
		}

		return result;
	}
	
	public boolean processXmlResponse(String xmlResponse) {
		boolean result = true;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream(xmlResponse.getBytes()),
					null);

			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

				// grab the current path on the document
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Push before processXml and pop after it. At an END_TAG the stack then still
					// ends with the closing element, so its full path can be matched.
					pathStack.add(parser.getName());
					currentText = "";
				} else if (parser.getEventType() == XmlPullParser.TEXT) {
					// currentText keeps the last text seen since the last start tag, and that is
					// the value an END_TAG stores.
					currentText = parser.getText();
					// a text that is just a newline counts as empty
					if (currentText.equals("\n")) {
						currentText = "";
					}
				}

				// do what we need to do for the current XML token
				if (!processXml(parser)) {
					break;
				}

				if (parser.getEventType() == XmlPullParser.END_TAG) {
					pathStack.remove(pathStack.size() - 1);
				}

				// move to the next element.
				parser.nextToken();
			}

		} catch (Exception e) {
			ConnectionLogger.e("OM.CaptchaMessageParser", e.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Numeric values that are not integers throw NumberFormatException to the caller.
	 */
	public void setCaptchaValue(String tagName, String tagValue) {
		ConnectionLogger
				.i(
						"OM.CaptchaMessageParser",
						AppHelpers
								.concatFourObjects("Captcha Tag Name: ",
										tagName, " Captcha Tag value:", tagValue));
		if (tagName.equalsIgnoreCase("MessageType")) {
			messageType = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("ResponseCode")) {
			responseCode = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("Retry")) {
			retry = Integer.parseInt(tagValue.trim());
		} else if (tagName.equalsIgnoreCase("ReplyMessage")) {
			replyMessage = tagValue.trim();
		}

	}

}
