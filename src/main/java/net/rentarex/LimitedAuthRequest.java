/*
 * State payload pairing an access type with a retry limit, both final and set at construction, on
 * top of the trigger and network.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;
import app.wlan.types.CaptivePortalCheck;
import app.wlan.types.ConnectionTrigger;

public class LimitedAuthRequest extends NetworkRequest2 {

    public final AccessType authMethod;
    public final int retryLimit;

    public LimitedAuthRequest(int retries, @NonNull final ConnectionTrigger trigger, @NonNull final AccessType method, @NonNull final WiFiNetwork net, @NonNull final CaptivePortalCheck allow) {
        super(trigger, net);
        retryLimit = retries;
        authMethod = method;
    }
}
