/*
 * Receives gateways from the gateway list XML handler and records them in the shared
 * VpnConfigLoader. Each added gateway is appended and may become the default. Its resource file is
 * then located by name and path and parsed with ResourceXmlParser. An override notice with true
 * empties the list, so only gateways added afterwards remain.
 */
package app.config;

import app.device.state.Logger2;

import java.io.FileInputStream;

/**
 * The top-level loaded VPN configuration class
 *
 */
public class VpnConfig implements GatewayListXmlHandler.GatewayListener
{
    // public data members
    public final VpnConfigLoader gatewayList;      // loaded VPN master file configuration

    public VpnConfig (VpnConfigLoader masterFile)
    {
        gatewayList = masterFile;
    }

    /**
     * Add a gateway to the gateway list
     *
     * @param gateway
     */
    @Override
    public void addGateway (Gateway gateway)
    {
        // Null gateways are logged and dropped without touching the list.
        if (gateway == null) {
            Logger2.error("OM.VpnConfig", "gateway cannot be null!");
            return;
        }

        gatewayList.gateways.add(gateway);
        // Each default gateway replaces the previous one, so the last default added wins.
        if (gateway.isDefault) {
            gatewayList.defaultGateway = gateway;
            Logger2.info("OM.VpnConfig", "Default gateway is:", gateway.name);
        }

        if (gateway.resource != null) {
            String name   = gateway.resource.name;
            String gwPath = gateway.resource.value;

            // Get the config file path and read it
            String gwFilePath = gatewayList.findLocalizedConfigPath(name, gwPath);
            FileInputStream textStream = null;
            ResourceXmlParser parser = new ResourceXmlParser();

            // Open and parse failures are logged and swallowed, so the gateway stays registered
            // even when its resource file cannot be read.
            try {
                textStream = new FileInputStream(gwFilePath);
                parser.readXML(textStream);
            }
            catch (Exception e) {
                Logger2.error("OM.VpnConfig", "Exception:", e.getMessage());
            }

            if (textStream != null) {
                String resValue = parser.resourceValues.get(gwPath);
            }

        }
        else {
            Logger2.error("OM.VpnConfig", "resource cannot be null!");
        }
    }

    @Override
    public void onOverrideGatewayList (boolean isOverride) {
        Logger2.info("OM.VpnConfig", "override=", isOverride);
        if (isOverride)
            gatewayList.gateways.clear();
    }
}
