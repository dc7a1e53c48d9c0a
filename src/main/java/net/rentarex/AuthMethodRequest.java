/*
 * State payload pairing an access type with the trigger and network of NetworkRequest2; the type
 * is final and set once at construction.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;

public class AuthMethodRequest extends NetworkRequest2 {

    public final AccessType authMethod;

    public AuthMethodRequest(@NonNull final AccessType method, @NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net) {
        super(trigger, net);
        authMethod = method;
    }
}
