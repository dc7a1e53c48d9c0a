/*
 * Collects server addresses and the default profile and company IDs from the text of ServerConfig
 * child elements, setting a field at each matching end tag. Start tags are ignored. Some elements
 * are matched but have no field, and their text is dropped. processXml returns true on every
 * event, so parsing runs to the end, and an XmlPullParserException is printed rather than thrown.
 * The two getters return the default IDs, which stay null if their elements never appear.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfigParser extends XmlConfigParser {

	/**
	 * Each field stays null until its element is closed, and a repeated element overwrites the
	 * earlier value.
	 */
	public String defaultCompanyId;
	public String defaultProfileId;
	public String profileServer;
	public String pushRegistrationServer;
	public String activationServer;
	public String kronosServer;
	public String kronosDnsServer;
	public String logServiceServer;
	public String aidServer;
	public String oaaServer;

	public final String[] profileServerPath = { "ServerConfig", "ProfileServer" };
	public final String[] pushRegistrationServerPath = { "ServerConfig", "PushRegistrationServer" };
	public final String[] dataCollectorServerPath = { "ServerConfig", "DataCollectorServer" };
	public final String[] activationServerPath = { "ServerConfig", "ActivationServer" };
	public final String[] defaultProfileIdPath = { "ServerConfig", "DefaultProfileID" };
	public final String[] defaultCompanyIdPath = { "ServerConfig", "DefaultCompanyID" };
	public final String[] hotspotFinderHostNamePath = { "ServerConfig", "HotspotFinderDefaultHostName" };
	public final String[] isEelVerificationUrlPath = { "ServerConfig", "ISEELVerificationURL" };
	public final String[] kronosServerPath = { "ServerConfig", "KronosServer" };
	public final String[] kronosDnsServerPath = { "ServerConfig", "KronosDnsServer" };
	public final String[] logServiceServerPath = { "ServerConfig", "LogServiceServer" };
	public final String[] amiPassServerPath = { "ServerConfig", "AmiPassServer" };
	public final String[] aidServerPath = { "ServerConfig", "AidServer" };
	public final String[] oaaServerPath = { "ServerConfig", "OAAServer" };

	public ServerConfigParser(){}

	@Override
	public boolean processXml(XmlPullParser xmlPullParser) {

		// Catching the exception lets this override omit the throws clause, and the event is still
		// reported as handled.
		try {
			switch (xmlPullParser.getEventType()) {
			case XmlPullParser.START_TAG:
				break;
			// Each branch copies currentText at the close of its element, and the first path that
			// matches wins.
			case XmlPullParser.END_TAG:
				// Retrieve server parameters
				if (isCurrentPath(profileServerPath)) {
					profileServer = currentText;
				}
				else if (isCurrentPath(dataCollectorServerPath)) {
					pushRegistrationServer = currentText;
				}
				else if (isCurrentPath(activationServerPath)) {
					activationServer = currentText;
				}
				else if (isCurrentPath(defaultProfileIdPath)) {
					defaultProfileId = currentText;
				}
				else if (isCurrentPath(defaultCompanyIdPath)) {
					defaultCompanyId = currentText;
				}
				else if (isCurrentPath(hotspotFinderHostNamePath)) {
					// value not stored
				}
				else if (isCurrentPath(pushRegistrationServerPath)) {
					// value not stored
				}
				else if (isCurrentPath(isEelVerificationUrlPath)) {
					// value not stored
				}
                else if (isCurrentPath(kronosServerPath)) {
                    kronosServer = currentText;
                }
                else if (isCurrentPath(kronosDnsServerPath)) {
                    kronosDnsServer = currentText;
                }
                else if (isCurrentPath(logServiceServerPath)) {
                    logServiceServer = currentText;
                }
                else if (isCurrentPath(amiPassServerPath)) {
					// value not stored
                }
                else if (isCurrentPath(aidServerPath)) {
					aidServer = currentText;
				}
				else if (isCurrentPath(oaaServerPath)) {
					oaaServer = currentText;
				}

				break;
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return true;
	}
	/**
	 * Returns null until a DefaultProfileID element has been parsed.
	 */
	public String getDefaultProfileID(){
		return this.defaultProfileId;
	}

	/**
	 * Returns null until a DefaultCompanyID element has been parsed.
	 */
	public String getDefaultCompanyID(){
		return this.defaultCompanyId;
	}
}
