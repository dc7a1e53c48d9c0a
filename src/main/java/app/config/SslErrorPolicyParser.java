/*
 * Turns each SslError element of the CMPolicy file into a trust entry in the global policy
 * manager's rule map, grouped by SSID. The start tag stores the ssid, error and ignore attributes
 * in fields, and the matching end tag converts them and appends the entry. target is cast to
 * GlobalParserListener, so it must be set to one before the first SslError closes.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.StringUtils;
import connection.policy.GlobalParserListener;
import connection.policy.GlobalPolicyManager;

public class SslErrorPolicyParser extends XmlConfigParser {

    // Handled as a GlobalParserListener when a rule is stored
    public interface SslPolicyTarget {
    }

    /**
     * A null target is not stored, which leaves the field at its default null.
     */
    public SslErrorPolicyParser(SslPolicyTarget target) {
        if (target != null) {
            this.target = target;
        }
    }

    public SslPolicyTarget target;

    public String ssid;
    public String error;
    public String ignoreFlag;

    public final String[] sslErrorPath = { "CMPolicy", "SslErrorPolicy", "SslError" };

    @Override
    public boolean processXml(XmlPullParser xmlPullParser) throws XmlPullParserException {

        switch (xmlPullParser.getEventType()) {
        case XmlPullParser.START_TAG:

            // SslError
            if (isCurrentPath(sslErrorPath)) {

                ssid = xmlPullParser.getAttributeValue(null, "ssid");
                error = xmlPullParser.getAttributeValue(null, "error");
                ignoreFlag = xmlPullParser.getAttributeValue(null, "ignore");
            }

            break;
        case XmlPullParser.END_TAG:

            // SslError
            if (isCurrentPath(sslErrorPath)) {

                // Only "Yes", in any case, turns ignore on; a missing or other flag leaves it
                // false.
                boolean ignore = false;
                if (!StringUtils.isNullOrEmpty(ignoreFlag) && ignoreFlag.equalsIgnoreCase("Yes")) {
                    ignore = true;
                }

                GlobalPolicyManager.TrustStatus status = GlobalPolicyManager.TrustStatus.NONE;
                // A missing error attribute, or any text other than untrusted, expired or invalid,
                // gives NONE.
                if (error != null) {
                    if (error.equalsIgnoreCase("untrusted")) {
                        status = GlobalPolicyManager.TrustStatus.UNTRUSTED;
                    }
                    else if (error.equalsIgnoreCase("expired")) {
                        status = GlobalPolicyManager.TrustStatus.EXPIRED;
                    }
                    else if (error.equalsIgnoreCase("invalid")) {
                        status = GlobalPolicyManager.TrustStatus.INVALID;
                    }
                    else {
                        status = GlobalPolicyManager.TrustStatus.NONE;
                    }
                }

                // A list is only created when the ssid has no rules yet; each rule is added to it
                GlobalParserListener listener = (GlobalParserListener) target;
                // Two SslError elements with ssid "A" leave one list under "A" holding two
                // entries, in document order.
                List entries = (List) GlobalPolicyManager.getRuleMap(listener.manager).get(ssid);
                if (entries == null) {
                    entries = new ArrayList<>();
                }
                entries.add(listener.manager.new TrustEntry(status, ignore));
                GlobalPolicyManager.getRuleMap(listener.manager).put(ssid, entries);
            }

            break;
        }

        return true;
    }
}
