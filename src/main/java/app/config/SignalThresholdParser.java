package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Groups signal levels by notification type.
 */
public class SignalThresholdParser extends XmlConfigParser {

	public static final PolicyFileName signalThresholdDescriptor = new PolicyFileName("SignalThreshold", "XML");

	public SignalNotificationConfig currentNotification;
	public String currentValue;
	/**
	 * The list that new levels are appended to. It is set by every notification; only PreConnect and
	 * PostConnectFail lists are kept in levelsByType.
	 */
	public ArrayList<SignalNotificationConfig> currentLevels;

	/**
	 * These names must match the file's element names exactly.
	 */
	public final String[] notificationPath = {"SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification" };
	public final String[] levelPath = {"SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification", "SignalLevels", "Level" };
	public final String[] levelNotificationPath = {"SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification", "SignalLevels", "Level", "Notification" };
	public final String[] errorPath = {"SignalThreashold", "WiFi", "SignalNotifications", "SignalNotification", "SignalLevels", "Level", "Notification", "IncludeErrors", "Error" };

	public Map<String, ArrayList<SignalNotificationConfig>> levelsByType = new HashMap<String, ArrayList<SignalNotificationConfig>>();

	@Override
	public boolean processXml(XmlPullParser xmlPullParser) throws XmlPullParserException {

		switch (xmlPullParser.getEventType()) {
		case XmlPullParser.START_TAG:

			if (isCurrentPath(notificationPath)) {
				// Type is compared case-insensitively and must be present. Any other type gets a
				// list that is not kept.
				currentValue = xmlPullParser.getAttributeValue(null, "Type");
				if (currentValue.equalsIgnoreCase("PreConnect")) {
					currentLevels = new ArrayList<SignalNotificationConfig>();
					// A repeated type replaces the earlier list in the map.
					levelsByType.put("PreConnect", currentLevels);
				} else if (currentValue.equalsIgnoreCase("PostConnectFail")) {
					currentLevels = new ArrayList<SignalNotificationConfig>();
					levelsByType.put("PostConnectFail", currentLevels);
				} else {
					currentLevels = new ArrayList<SignalNotificationConfig>();
				}
			}

			// Signal Level
			if (isCurrentPath(levelPath)) {
				currentNotification = new SignalNotificationConfig();
				// Requires a preceding notification to have set
				// currentLevels.
				currentLevels.add(currentNotification);

				// Min value attribute
				currentValue = xmlPullParser.getAttributeValue(null, "Min");
				currentNotification.setMin(currentValue);

				// Max value attribute
				currentValue = xmlPullParser.getAttributeValue(null, "Max");
				currentNotification.setMax(currentValue);
			} else if (isCurrentPath(levelNotificationPath)) {
				// Id attribute
				currentValue = xmlPullParser.getAttributeValue(null, "Id");
				// A Notification applies to the latest Level.
				currentNotification.setNotificationId(currentValue);

				// MessageId attribute
				currentValue = xmlPullParser.getAttributeValue(null, "MessageId");
				currentNotification.setMessageId(currentValue);
			}

			break;
		case XmlPullParser.END_TAG:

			// Error
			if (isCurrentPath(errorPath)) {

				// Error text is complete only at the end tag. It is added to the latest level.
				currentValue = currentText;
				currentNotification.values.add(currentValue);
			}

			break;
		}
		return true;
	}
}
