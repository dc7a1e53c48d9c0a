/*
 * Reads the id, version, delimiter and geoRegion attributes of the first NetworkDirectory element,
 * then stops the parse by returning false.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkDirectoryParser extends XmlConfigParser {

	public String delimiter;
	public String geoRegion;
	public String id;
	public String version;
	public String name;

	public NetworkDirectoryParser(String networkDirectoryName) {
		this.name = networkDirectoryName;
	}

	/**
	 * Values given here are replaced once a NetworkDirectory start tag is seen, with null for any
	 * attribute that element lacks.
	 */
	public NetworkDirectoryParser(String contractId, String networkDirectoryName, String ver, String dlmtr, String geoR){
		this.name = networkDirectoryName;
		this.id = contractId;
		this.version = ver;
		delimiter = dlmtr;
		geoRegion = geoR;
	}

	public final String[] networkDirectoryPath = { "NetworkDirectory" };

	@Override
	public boolean processXml(XmlPullParser xmlPullParser) throws XmlPullParserException {

		switch (xmlPullParser.getEventType()) {
		case XmlPullParser.START_TAG:

			// NetworkDirectory
			if (isCurrentPath(networkDirectoryPath)) {
				id = xmlPullParser.getAttributeValue(null, "id");
				version = xmlPullParser.getAttributeValue(null, "version");
				delimiter = xmlPullParser.getAttributeValue(null, "delimiter");
				geoRegion = xmlPullParser.getAttributeValue(null, "geoRegion");

				// Returning false ends parsing, so later NetworkDirectory elements are never read.
				return false; // stop processing this xml file
			}
			break;
		case XmlPullParser.END_TAG:
			break;
		}

		return true;
	}
}
