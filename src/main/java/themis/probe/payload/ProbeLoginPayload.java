/*
 * Payload for the login state. To the base network and access type it adds the HTTP response that
 * triggered login and the TokenRequest built from the check entry.
 */
package themis.probe.payload;

import app.net.http.HttpResponse2;
import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;
import net.rentarex.TokenRequest;

public class ProbeLoginPayload extends ProbePayload {
    public final HttpResponse2 httpResponse;
    public final TokenRequest loginInfo;

    public ProbeLoginPayload(WiFiNetwork netConfig, AccessType connectionInfo, HttpResponse2 response, TokenRequest token)
    {
        super(netConfig, connectionInfo);

        this.httpResponse = response;
        this.loginInfo = token;
    }
}
