/*
 * Payload for DisassociateState. It adds whether the run succeeded, which decides the success
 * broadcast, and the session name carried in that broadcast.
 */
package themis.probe.payload;

import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;

public class ProbeStartPayload extends ProbePayload {
    public final boolean successful;
    public final String sessionName;

    public ProbeStartPayload(WiFiNetwork netConfig, AccessType connectionInfo, boolean status, String sessionName)
    {
        super(netConfig, connectionInfo);

        this.successful = status;
        this.sessionName = sessionName;
    }
}
