/*
 * Reads the VPN hotspot-protection XML, building one Gateway per Gateway element and passing it to
 * the listener, which every branch casts to VpnConfig. A Gateway is created on its start tag, and
 * its nested DisplayText resource is filled first from attributes and then from the element text.
 * The Gateway is passed to addGateway on its end tag, so a DisplayText must sit inside a Gateway.
 * The GatewayList override attribute goes straight to onOverrideGatewayList, while allowModify is
 * kept on this handler.
 */
package app.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.device.state.NumberParser;

public class GatewayListXmlHandler extends XmlConfigParser
{
     public static final String[] hotspotPath = { "HotspotProtection", "VPN" };
     public static final String[] gatewayListPath = { "HotspotProtection", "VPN", "GatewayList" };
     public static final String[] gatewayPath = { "HotspotProtection", "VPN", "GatewayList", "Gateway" };
     public static final String[] displayTextPath = { "HotspotProtection", "VPN", "GatewayList", "Gateway", "DisplayText" };
     public static final String[] defaultConnectPath = { "HotspotProtection", "VPN", "DefaultConnectLevel" };

     
    public GatewayListener listener;
    /**
     * Set from DefaultConnectLevel's allowModify attribute; it keeps its previous value when the
     * attribute is absent.
     */
    public boolean allowModify = false;
    /**
     * Gateway whose start tag was seen last. It is not cleared after addGateway, only replaced by
     * the next Gateway.
     */
    public Gateway currentGateway;

    public interface GatewayListener
    {
        void addGateway(Gateway gateway);

        void onOverrideGatewayList(boolean isOverride);
    }

    public GatewayListXmlHandler(GatewayListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                    
                if (isCurrentPath(hotspotPath))
                {
                    String enabledStr = parser.getAttributeValue(null, "enabled");
                    boolean enabled = false;
                    if (enabledStr != null)
                    {
                        enabled = enabledStr.compareToIgnoreCase("yes") == 0;
                    }
                    // the parsed flag is not passed on
                    VpnConfigLoader loader = ((VpnConfig) listener).gatewayList;
                }
                else if (isCurrentPath(gatewayListPath))
                {
                    String value = parser.getAttributeValue(null, "override");
                    // Only a case-insensitive yes, such as "YES" or "Yes", gives true; a missing
                    // attribute or any other text gives false.
                    boolean override = value != null && value.compareToIgnoreCase("yes") == 0;

                    ((VpnConfig) listener).onOverrideGatewayList(override);
                }
                else if (isCurrentPath(gatewayPath))
                {
                    String name = parser.getAttributeValue(null, "hostName");
                    String country = parser.getAttributeValue(null, "isoCountryCode");

                    String value = parser.getAttributeValue(null, "default");
                    boolean defaultGateway = value != null && value.compareToIgnoreCase("yes") == 0;

                    // Created on the start tag so that nested DisplayText elements can fill its
                    // resource before the end tag hands it over.
                    currentGateway = new Gateway(name, country, defaultGateway);
                }
                else if (isCurrentPath(displayTextPath))
                {
                    String resourceName = parser.getAttributeValue(null, "ResourceID");
                    String resourceFile = parser.getAttributeValue(null, "ResourceFile");

                    String value = parser.getAttributeValue(null, "UseDefault");
                    boolean useDefault = value != null && value.compareToIgnoreCase("yes") == 0;

                    // Writes into currentGateway's resource, so this element must appear inside a
                    // Gateway: ResourceID goes into value and ResourceFile into name.
                    ConfigEntry resource = currentGateway.resource;
                    resource.value = resourceName;
                    resource.name = resourceFile;
                    resource.setUseDefault(useDefault);
                }
                else if (isCurrentPath(defaultConnectPath))
                {
                    String value = parser.getAttributeValue(null, "allowModify");
                    if (value != null)
                    {
                        allowModify = value.compareToIgnoreCase("yes") == 0;
                    }
                }

                break;
                
            case XmlPullParser.END_TAG:
                // At the Gateway end tag the path still includes Gateway, because the base reader
                // pops it after processXml, so the gateway is added with its display text already
                // set.
                if (isCurrentPath(gatewayPath))
                {
                    ((VpnConfig) listener).addGateway(currentGateway);
                }
                else if (isCurrentPath(displayTextPath))
                {
                    // currentText is reset to empty on each start tag and a lone newline counts as
                    // empty, so <DisplayText/> gives an empty default value.
                    String displayName = currentText;
                    currentGateway.resource.setDefaultValue(displayName);
                }
                else if (isCurrentPath(defaultConnectPath))
                {
                    // the parsed connect level is not passed on
                    NumberParser.getInteger(currentText);
                    VpnConfigLoader loader = ((VpnConfig) listener).gatewayList;
                }
                break;
            } // switch
        return true;
    }    
}
