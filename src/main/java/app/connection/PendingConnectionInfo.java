/*
 * Groups a pending Wi-Fi connection: the target network, the trigger behind the connection and a
 * retry flag, all fixed at construction.
 */
package app.connection;

import app.wlan.types.ConnectionTrigger;
import wifi.network.WiFiNetwork;

public class PendingConnectionInfo
{
    public final WiFiNetwork request;
    public final ConnectionTrigger target;
    public final boolean retry;

    public PendingConnectionInfo(WiFiNetwork request, ConnectionTrigger target, boolean retry)
    {
        this.target = target;
        this.request = request;
        this.retry = retry;
    }

    @Override
    public String toString()
    {
        // Only the network appears in the text; the trigger and the retry flag are left out.
        StringBuffer s = new StringBuffer();
        s.append("Pending connection request info: ");
        s.append(request.toString());
        return  s.toString();
    }
}
