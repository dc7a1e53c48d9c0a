/*
 * Runnable that asks the wrapper's Android WifiManager to enable the network with netId,
 * optionally disabling the others, and logs before and after the call.
 */
package wifi.network;

import logging.connection.ConnectionLogger;

/**
 * This runnable calls enableNetwork on the wifi manager.
 */
public class EnableNetworkTask implements Runnable
{
    public final WiFiManager wifiHelper;
    public final int netId;
    public final boolean disableOthers;

    public EnableNetworkTask(WiFiManager wifiHelper, int netId, boolean disableOthers)
    {
        this.wifiHelper = wifiHelper;
        this.netId = netId;
        this.disableOthers = disableOthers;
    }

    @Override
    public void run()
    {
        try
        {
            ConnectionLogger.info("OM.WifiManager", new Object[]{"Calling enableNetwork"});
            wifiHelper.wifiManager.enableNetwork(netId, disableOthers);
            ConnectionLogger.info("OM.WifiManager", new Object[]{"Network is enabled successfully!"});
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed, so run returns normally and the executing
            // thread is not ended by it.
            ConnectionLogger.error("OM.WifiManager", e.getMessage());
        }
    }
}
