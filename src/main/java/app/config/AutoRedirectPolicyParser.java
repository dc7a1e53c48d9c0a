/*
 * Builds per-network auto-redirect entries from AutoRedirect elements under
 * CMPolicy/AutoRedirectPolicy. The start tag's ssid, type and enabled attributes are kept in
 * fields, and the matching end tag turns them into a PolicyEntry appended to the list stored under
 * that SSID in the global policy reached through the listener. Each start tag overwrites those
 * fields, so each entry reflects only its own element.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import connection.policy.GlobalPolicy;
import connection.policy.GlobalPolicyCallback;

/**
 * Parser for AutoRedirectPolicy
 */

public class AutoRedirectPolicyParser extends XmlConfigParser {
    public final String[] autoRedirectPath = {"CMPolicy", "AutoRedirectPolicy", "AutoRedirect"};
    /**
     * Cast to GlobalPolicyCallback whenever an entry is stored, so the listener given to the
     * constructor must be one.
     */
    public RedirectListener listener;
    public String ssid;
    public String networkType;
    public String enabledAttribute;

    /**
     * Creates a parser that stores found policies through the given listener.
     */
    public AutoRedirectPolicyParser(final RedirectListener redirectListener) {
        if (redirectListener != null) {
            listener = redirectListener;
        }
    }

    public interface RedirectListener {

    }

    @Override
    public boolean processXml(final XmlPullParser xpp) throws XmlPullParserException {
        int event = xpp.getEventType();
        switch (event) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(autoRedirectPath)) {
                    // Attributes can only be read while the parser is on the start tag, so they
                    // are saved here for use at the end tag; an absent attribute yields null.
                    ssid = xpp.getAttributeValue(null, "ssid");
                    networkType = xpp.getAttributeValue(null, "type");
                    enabledAttribute = xpp.getAttributeValue(null, "enabled");
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(autoRedirectPath)) {
                    Logger2.debug("OM.AutoRedirectPolicyXml", "Found AutoRedirectPolicy for network ", String.format("%s : %s : %s", ssid, networkType, enabledAttribute));

                    // Enabled unless the attribute is no in any case: enabled="NO" gives false,
                    // while enabled="false", an empty value or a missing attribute gives true.
                    boolean state = true;
                    if (!StringUtils.isNullOrEmpty(enabledAttribute)) {
                        if (enabledAttribute.equalsIgnoreCase("no")) {
                            state = false;
                        }
                    }
                    List<PolicyEntry> curlist = null;
                    // The mode stays NONE unless type is am-i-on, ignoring case.
                    GlobalPolicy.RedirectMode mode = GlobalPolicy.RedirectMode.NONE;
                    if (networkType != null) {
                        if (networkType.equalsIgnoreCase("am-i-on")) {
                            mode = GlobalPolicy.RedirectMode.AM_I_ON;
                        }
                    }
                    GlobalPolicyCallback uiCallback = (GlobalPolicyCallback) listener;
                    // The first element for an SSID creates its list; later elements for the same
                    // SSID append to it, so duplicates accumulate in document order.
                    if (uiCallback.globalPolicy.autoRedirectPolicies.get(ssid) == null) {
                        PolicyEntry nentry = new PolicyEntry(mode, state);
                        curlist = new ArrayList<PolicyEntry>();
                        curlist.add(nentry);
                        uiCallback.globalPolicy.autoRedirectPolicies.put(ssid, curlist);
                    } else {
                        curlist = uiCallback.globalPolicy.autoRedirectPolicies.get(ssid);
                        curlist.add(new PolicyEntry(mode, state));
                    }
                }
                break;
        }

        return true;
    }
}
