/*
 * Created by tryShowAlert for each alert attempt and passed to the device alert handler as the
 * response listener for that alert.
 */
package connection.policy;

import app.handlers.AlertListener;
import app.wlan.types.ConnectionTrigger;
import wifi.network.WiFiNetwork;

public class AlertResponseHandler implements AlertListener
{        
    public AlertResponseHandler(PartnerRoamingPolicy partnerPolicy,
                                PartnerRoamingPolicy.RoamingListener listener,
                                WiFiNetwork network,
                                ConnectionTrigger trigger)
    {
    }
}
