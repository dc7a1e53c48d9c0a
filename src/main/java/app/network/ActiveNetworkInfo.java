package app.network;

import app.util.AppHelpers;
import app.wlan.types.ConnectionTrigger;
import wifi.network.WiFiNetwork;

/**
 * Mutable holder for the hot network and its latest connection state.
 */
public final class ActiveNetworkInfo
{
    // the hot network
    public WiFiNetwork network;

    // how does the network want to connect (manual, automatic)
    public ConnectionTrigger    connectionMode;

    // what's the latest status code associated with this network's
    // connection activity.
    public int                  statusCode;

    // any infrequent state that needs to be tagged with the active network.
    public Object payload;



    /**
     * network may be null and prints as "null", but connectionMode must be set or this throws
     * NullPointerException.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = AppHelpers.wrapStringBuffer("ActiveNetwork: ");
        buf.append(network != null ? network.ssid : "null")
        .append(",")
        .append(" ConnectionMode: ").append(connectionMode.toString()).append(",")
        .append(String.format(" StatusCode: %d", statusCode));
        return buf.toString();
    }

}
