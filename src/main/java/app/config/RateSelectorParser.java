/*
 * Reads a Contract element's id, delimiter and version into one contract ID, and a RateSelector's
 * T or V code into a rate selection type. Both are written into target, which is cast to
 * AuthRecordBuilder.
 */
package app.config;

import app.device.state.StringUtils;
import app.device.state.AppConstants;
import auth.AuthRecordBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RateSelectorParser extends XmlConfigParser {

	/**
	 * Receiver of the parsed contract values; handled as a PolicyInfo.
	 * 
	 */
	public interface RateSelectionTarget {
	}

	/**
	 * Must be set before parsing, since each stored value is written through a cast to
	 * AuthRecordBuilder.
	 */
	public RateSelectionTarget target;
	public String contractName = "";

	public RateSelectorParser(String contractName, RateSelectionTarget target) {
		this.target = target;
		this.contractName = contractName;
	}

	public static final String[] contractPath = { "Contract" };
	public static final String[] rateSelectorPath = { "Contract", "RateSelector" };

	@Override
	public boolean processXml(XmlPullParser xmlPullParser)throws XmlPullParserException {
		switch (xmlPullParser.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(contractPath)) {
				String contractId = xmlPullParser.getAttributeValue(null, "id");
				String delimiter = xmlPullParser.getAttributeValue(null, "delimiter");
				String version = xmlPullParser.getAttributeValue(null, "version");
				// The block runs when at least one attribute is non-empty. For example, id "C1",
				// delimiter "." and version "2" give "C1.2", and a missing delimiter or version
				// adds nothing.
				if (!(StringUtils.isNullOrEmpty(contractId) && StringUtils.isNullOrEmpty(delimiter) && StringUtils.isNullOrEmpty(version))) {
					// Genrate concatinated string for contractId =
					// contractId+delimiter+version
					contractId = contractId + StringUtils.null2Empty(delimiter) + StringUtils.null2Empty(version);
					((AuthRecordBuilder) target).contractId = contractId;
				}
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(rateSelectorPath)) {
				// Matching is exact and case-sensitive, so any text other than T or V leaves the
				// selection type unchanged.
				if (currentText.compareTo("T") == 0)
					((AuthRecordBuilder) target).setPreferedRateSelectionType(AppConstants.LimitType.Time);
				else if (currentText.compareTo("V") == 0)
					((AuthRecordBuilder) target).setPreferedRateSelectionType(AppConstants.LimitType.Volume);
			}

			break;
		}

		return true;
	}
}
