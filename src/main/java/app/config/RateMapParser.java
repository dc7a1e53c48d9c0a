package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.AppConstants;
import auth.AuthRecordBuilder;

/**
 * Parser for the RateMap section.
 */
public class RateMapParser extends XmlConfigParser {

    public interface RateMapOwner {
    }

    public String mapName = "";
    public RateMapOwner owner = null;
    /**
     * Prefix and Suffix are children of Rate, so their end tags fire before Rate's and both are
     * set by the time the Rate end tag stores them.
     */
    public final String[] rateMapPath = {"CMPolicy", "RateMap", "Rate"};
    public final String[] ratePrefixPath = {"CMPolicy", "RateMap", "Rate", "Prefix"};
    public final String[] rateSuffixPath = {"CMPolicy", "RateMap", "Rate", "Suffix"};
    public AppConstants.LimitType selector = null;
    public String prefix = "";
    public String suffix = "";

    /**
     * @param name name of the rate map
     * @param owner receiver of the parsed rates
     */
    public RateMapParser(final String name, final RateMapOwner owner) {
        super();
        this.owner = owner;
        mapName = name;
    }

    @Override
    public boolean processXml(final XmlPullParser xpp) throws XmlPullParserException {
        int event = xpp.getEventType();

        switch (event) {
        case XmlPullParser.START_TAG:
            /*
             * A Rate element defines a cost per Duration value for the cap type specified. A RateMap is composed of
             * several Rate elements for different types in order to give the capability to define different costs
             * according to various cap conditions.
             */
            if (isCurrentPath(rateMapPath)) {
                String selectorStr = xpp.getAttributeValue(null, "selector");
                // A Rate element must carry a selector attribute. When it is missing, selectorStr
                // is null and compareTo throws.
                if (selectorStr.compareTo("T") == 0) {
                    selector = AppConstants.LimitType.Time;
                } else if (selectorStr.compareTo("V") == 0) {
                    selector = AppConstants.LimitType.Volume;
                } else {
                    // Can't handle selectors other than Time (T) and Volume (V)
                    selector = null;
                    break;
                }
            }

            break;

        case XmlPullParser.END_TAG:
            if (isCurrentPath(ratePrefixPath)) {
                prefix = currentText;
            } else if (isCurrentPath(rateSuffixPath)) {
                suffix = currentText;
            } else if (isCurrentPath(rateMapPath) && selector != null) {
                // The owner must be a RateTable, otherwise this cast fails. The format is stored
                // under the current selector, so each Rate adds one entry keyed by its limit type.
                AuthRecordBuilder rateTable = (AuthRecordBuilder) owner;
                rateTable.policiesByRateType.put(selector, rateTable.new PrefixPair(prefix, suffix));
            }
            break;
        default:
            break;
        }

        return true;
    }
}
