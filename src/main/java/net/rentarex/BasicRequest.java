/*
 * Carries just the trigger and network of NetworkRequest2, with no fields of its own.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import wifi.network.WiFiNetwork;
import app.wlan.types.ConnectionTrigger;

public class BasicRequest extends NetworkRequest2 {
    public BasicRequest(@NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net) {
        super(trigger, net);
    }
}
