/*
 * State payload with a mutable enabled flag, taken from the constructor argument, alongside the
 * trigger and pending network.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;

public class EnabledRequest extends NetworkRequest2 {

    public boolean enabled;

    public EnabledRequest(boolean enable, @NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net) {
        super(trigger, net);
        enabled = enable;
    }
}
