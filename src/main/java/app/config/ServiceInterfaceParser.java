/*
 * Stores the text of each Service URL in the field chosen by the Name attribute of the enclosing
 * Service element. It also builds the update request URL from the stored update service address.
 */
package app.config;

import java.net.URLEncoder;

import app.device.state.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceInterfaceParser extends XmlConfigParser {

	public static final PolicyFileName serviceInterfaceDescriptor = new PolicyFileName("ServiceInterface", "XML");

	public String updateServiceUrl;
	public String sqmClientUrl;
	public String sqmConnectionUrl;
	public String sqmConnectionQualityUrl;
	public String sqmFallbackUrl;
	public String sqmUrl;
	public String defaultSqmUrl = "http://qa-datacollector.example/datacollector/rest/sqmservice/sqm-list";
	public String isEelVerificationUrl;

	public String serviceName;

	public final String[] serviceUrlPath = {"ServiceInterface", "Service", "URL" };
	public final String[] servicePath = { "ServiceInterface", "Service" };

	@Override
	public boolean processXml(XmlPullParser xmlPullParser) throws XmlPullParserException {

		switch (xmlPullParser.getEventType()) {
		case XmlPullParser.START_TAG:

			// Service
			if (isCurrentPath(servicePath)) {
				// Kept across events so the later URL end tag knows which service it belongs to;
				// each URL needs a Service start tag with a Name attribute before it.
				serviceName = xmlPullParser.getAttributeValue(null, "Name");
			}

			break;
		case XmlPullParser.END_TAG:

			// Service URL
			if (isCurrentPath(serviceUrlPath)) {

				// Names are compared case-sensitively, and an unknown name leaves every field
				// unchanged.
				if (serviceName.equals("UpdateService")) {
					updateServiceUrl = currentText;
				}
				else if (serviceName.equals("UpdateStatus")) {
					// value not stored
				}
				else if (serviceName.equals("SQMClient")) {
					sqmClientUrl = currentText;
				}
				else if (serviceName.equals("SQMConnection")) {
					sqmConnectionUrl = currentText;
				}
				else if (serviceName.equals("SQM")) {
					sqmUrl = currentText;
					// An empty or absent SQM URL text falls back to defaultSqmUrl.
					if (StringUtils.isNullOrEmpty(sqmUrl)) {
						sqmUrl = defaultSqmUrl;
					}
				}
				else if (serviceName.equals("SQMConnectionQuality")) {
					sqmConnectionQualityUrl = currentText;
				}
				// unreachable: "SQM" is already matched above
				else if (serviceName.equals("SQM")) {
					sqmFallbackUrl = currentText;
				}else if (serviceName.equals("ISEELVerification")){
					isEelVerificationUrl = currentText;
				}
			}

			break;
		}

		return true;
	}
	/**
	 * Encodes the device and profile IDs but appends version as it is. For example, deviceId "a
	 * b", profileId "P1", version "3" and locale true give "?id=a+b&profileid=P1.V3&test=true"
	 * after updateServiceUrl.
	 */
	public String getUpdateUrl(String deviceId, String profileId, String version, boolean locale){
		String updateUrl = "";
		updateUrl = this.updateServiceUrl
				+ "?id=" + URLEncoder.encode(deviceId)
				+ "&profileid=" + URLEncoder.encode(profileId) + ".V" + version
				+ "&test=" + ((locale) ? "true" : "false");
		return updateUrl;
	}
}
