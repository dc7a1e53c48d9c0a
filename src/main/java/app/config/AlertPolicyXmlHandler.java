/*
 * Reads the roaming-alert section of a policy XML into a partner policy, casting the listener to
 * PartnerAlertListener in every branch. As the base reader walks the tags, reaching RoamingAlert
 * sets the policy flag. Each AuthMethod element registers an alert and becomes the current alert
 * until its end tag. Network elements under that AuthMethod's ExcludeNetworkList are then attached
 * to the alert's auth-method entry.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import connection.policy.PartnerAlertListener;
import connection.policy.PartnerRoamingPolicy;

public class AlertPolicyXmlHandler extends XmlConfigParser
{

    public interface AlertListener
    {
    }

    /**
     * Paths are absolute from the root: isCurrentPath matches only when the open-element stack has
     * exactly this length and these names, so the same tags nested elsewhere are ignored.
     */
    public final String[] alertPath = { "CMPolicy", "CannedPolicy", "RoamingAlert" };
    public final String[] authMethodPath = { "CMPolicy", "CannedPolicy", "RoamingAlert", "AuthMethod" };
    public final String[] excludedNetworkPath = 
    { 
        "CMPolicy", 
        "CannedPolicy", 
        "RoamingAlert", 
        "AuthMethod",
        "ExcludeNetworkList", 
        "Network"
    };

    public final AlertListener listener;

    /**
     * Name of the AuthMethod being read. It is set on its start tag and cleared on its end tag,
     * and excluded networks use it as the lookup key.
     */
    public String currentAlertName = null;

    public AlertPolicyXmlHandler(AlertListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                {
                    if (isCurrentPath(alertPath))
                    {
                        // Reaching RoamingAlert turns the policy's flag on through echoFlag,
                        // whether or not any AuthMethod follows.
                        PartnerRoamingPolicy.echoFlag(((PartnerAlertListener)listener).partnerPolicy, true);
                    }
                    else if (isCurrentPath(authMethodPath))
                    {
                        String alertName = parser.getAttributeValue(null, "Name");
                        String alertId = parser.getAttributeValue(null, "NotificationID");
                        currentAlertName = alertName;

                        ((PartnerAlertListener)listener).addAlert(currentAlertName, alertId);
                    }
                    else if (isCurrentPath(excludedNetworkPath))
                    {
                        String ssid = parser.getAttributeValue(null, "ssid");
                        String bssid = parser.getAttributeValue(null, "mac");

                        PartnerAlertListener myListener = (PartnerAlertListener) listener;
                        // The network is filed under the entry that addAlert registered for the
                        // enclosing AuthMethod's Name attribute, and that entry must be an
                        // AuthMethodPolicy for the cast to succeed.
                        PartnerRoamingPolicy.AuthMethodPolicy method = 
                            (PartnerRoamingPolicy.AuthMethodPolicy)PartnerRoamingPolicy.getEntryMap(myListener.partnerPolicy).get(currentAlertName);

                        // When no entry exists under the current name, the network is not added.
                        if(method != null)
                        {
                            PartnerRoamingPolicy.RoamingNetwork roamingNetwork =
                                    myListener.partnerPolicy.new RoamingNetwork(ssid, bssid);
                            method.excludedNetworks.add(roamingNetwork);
                        }
                    }
                    break;
                }
            case XmlPullParser.END_TAG:
                {
                    if (isCurrentPath(authMethodPath))
                    {
                        // The base reader pops the path only after processXml returns, so the
                        // AuthMethod end tag still matches authMethodPath here.
                        currentAlertName = null;
                    }
                    break;
                }
        }
        return true;
    }
}
