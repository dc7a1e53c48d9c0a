/*
 * Parses the login error policy into exclusion entries and hands them to the listener's
 * ExclusionPolicy. A Retry directly under LoginErrorPolicy becomes a global entry, which is
 * appended to exclusionList when that Retry ends. A Retry inside a Network becomes an entry that
 * is mapped under that network's ssid in exclusionsByName when the Network ends. Each entry
 * records a type code and the integer error ids found in its Error children.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import app.device.state.StringUtils;
import connection.policy.ExclusionPolicy;
import connection.policy.ExclusionPolicyListener;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to parse the LoginErrorPolicy xml used for the error ids
 * that need to be excluded
 * 
 */
public class LoginErrorPolicyParser extends XmlConfigParser {
    /**
     * The listener must be an ExclusionPolicyListener, because processXml casts it to reach its
     * policy.
     */
    public PolicyListener listener;

    public final String[] loginRetryPath = {"CMPolicy", "LoginErrorPolicy", "Retry" };
    public final String[]  loginRetryErrorPath = {"CMPolicy", "LoginErrorPolicy", "Retry", "Error" };
    public final String[]  networksPath;
    public final String[]  networkRetryPath;
    public final String[]  networkRetryErrorPath;

    public List<NetworkEntry> networks;

    /**
     * Entry being filled; it is null between a Network start tag and that network's Retry.
     */
    public NetworkEntry currentNetwork;
    public String currentSsid;
    public String currentType;
    
    public LoginErrorPolicyParser(PolicyListener listener) {
        String[] networksListPath = {"CMPolicy", "LoginErrorPolicy", "Networks" };
        networksPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Networks", "Network" };
        networkRetryPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry" };
        networkRetryErrorPath = new String[] {"CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry", "Error" };
        networks = null;
        currentNetwork = null;
        this.listener = listener;
    }
   
    /**
     * Declares no methods; processXml uses the listener only through the cast to
     * ExclusionPolicyListener.
     */
    public static interface PolicyListener {
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (this.isCurrentPath(loginRetryPath)) {
                // Each Retry starts a fresh list and entry, so entries from earlier Retry elements
                // are not kept in it.
                networks = new ArrayList<NetworkEntry>();
                currentNetwork = new NetworkEntry();
            } else if (this.isCurrentPath(networksPath)) {
                currentSsid = parser.getAttributeValue(null, "ssid");
                currentNetwork = null;
                // Returns before the type attribute is read, since a Network carries only an ssid.
                return true;
            } else if (this.isCurrentPath(networkRetryPath)) {
                // If one Network holds two Retry elements, the second replaces the first entry, so
                // only the last Retry is stored for that ssid.
                networks = new ArrayList<NetworkEntry>();
                currentNetwork = new NetworkEntry();
            } else {
                return true;
            }
            currentType = parser.getAttributeValue(null, "type");
            // 1 marks an am-i-on exclusion, 0 any other type
            currentNetwork.type = currentType.equalsIgnoreCase("am-i-on") ? 1 : 0;
            break;
        case XmlPullParser.END_TAG:
            String errorIdStr = null;
            // The Error path is checked before the plain Retry path, so an id is added while its
            // entry is still current.
            if (this.isCurrentPath(loginRetryErrorPath)) {
                errorIdStr = currentText;
                if (!StringUtils.isNullOrEmpty(errorIdStr)) {
                    currentNetwork.ids.add(Integer.parseInt(errorIdStr));
                }
            } else if (this.isCurrentPath(loginRetryPath)) {
                // Add it to the exclusion list
                networks.add(currentNetwork);
                ((ExclusionPolicyListener)listener).policy.exclusionList.addAll(networks);
            } else if (this.isCurrentPath(networksPath)) {
                // A Network without a Retry leaves currentNetwork null and adds nothing for its
                // ssid.
                if (currentNetwork != null) {
                    networks.add(currentNetwork);
                    ((ExclusionPolicyListener)listener).policy.exclusionsByName.put(currentSsid, networks);
                }
            } else if (this.isCurrentPath(networkRetryErrorPath)) {
                errorIdStr = currentText;
                if (!StringUtils.isNullOrEmpty(errorIdStr)) {
                    currentNetwork.ids.add(Integer.parseInt(errorIdStr));
                }
            }
            break;
        default:
            break;
        }
        return true;
    }
}
