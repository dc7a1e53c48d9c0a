/*
 * State payload holding a TokenRequest together with credentials that start null and are set
 * later; both fields remain mutable.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.connection.CredentialInfo;
import wifi.network.WiFiNetwork;
import app.wlan.types.ConnectionTrigger;

public class ConfigRequest extends NetworkRequest2 {
    public TokenRequest config;
    public CredentialInfo credentials;

    public ConfigRequest(@NonNull final TokenRequest request, @NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net) {
        super(trigger, net);
        config = request;
        credentials = null;
    }

}
