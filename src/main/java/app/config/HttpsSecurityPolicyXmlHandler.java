/*
 * Collects the TLS protocol names listed under each Network element of the HTTPSSecurityPolicy
 * section and stores them keyed by that network's ssid. The ssid is taken on the Network start
 * tag, and the list is cleared on each Protocols start tag. Each Protocol element with a non-empty
 * value adds one entry. On the Network end tag the list is copied into the tlsProtocols of the
 * listener, which is cast to TLSPolicyListener.
 */
package app.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.Logger2;
import app.device.state.StringUtils;
import connection.policy.TLSPolicy;
import connection.policy.TLSPolicyListener;

public class HttpsSecurityPolicyXmlHandler extends XmlConfigParser
{
    public String ssid;
    /**
     * Shared across Network elements and cleared only on a Protocols start tag.
     */
    public List<String> tlsProtocols = new ArrayList<String>();
    public String protocolValue;
    public final String[] networkPath =
        { "CMPolicy", "HTTPSSecurityPolicy", "Network" };
    public final String[] protocolsPath =
              { "CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols" };
    public final String[] protocolPath =
              { "CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols",
                          "Protocol" };

    public HttpsPolicyListener listener;

    public interface HttpsPolicyListener
    {
    }

    public HttpsSecurityPolicyXmlHandler(HttpsPolicyListener listener)
    {
        // With a null argument the listener field stays null.
        if (listener != null)
        {
            this.listener = listener;
        }
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(networkPath))
                {
                    ssid = parser.getAttributeValue(null, "ssid");
                }
                else if (isCurrentPath(protocolsPath))
                {
                    tlsProtocols.clear();
                }
                else if (isCurrentPath(protocolPath))
                {
                    protocolValue = parser.getAttributeValue(null, "value");
                    if (!StringUtils.isNullOrEmpty(protocolValue))
                    {
                        tlsProtocols.add(protocolValue);
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                // A network with no collected protocols leaves the policy untouched. Otherwise an
                // array copy is stored, so later clears of the list do not alter it.
                if (isCurrentPath(networkPath) && tlsProtocols.size() > 0)
                {
                    Logger2.info(
                            "OM.HTTPSSecurityPolicyXml",
                                  "Found TLS protocols for network",ssid,TextUtils.join(";", tlsProtocols));
                    ((TLSPolicyListener) listener).tlsPolicy.tlsProtocols.put(ssid,
                             tlsProtocols.toArray(new String[tlsProtocols.size()]));
                }
                break;
        }
        return true;
    }
}
