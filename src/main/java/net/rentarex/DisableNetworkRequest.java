/*
 * State payload for a pending network with a mutable disable flag that starts false and changes
 * through setDisableNetwork.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;

public class DisableNetworkRequest extends NetworkRequest2 {

    public boolean disableNetwork=false;
    public final PendingRequest currentNetwork;

    public DisableNetworkRequest(@NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net) {
        super(trigger, net);
        currentNetwork = net;
    }

    /**
     * Returns the same object as the inherited network field, since the constructor stores net in
     * both places.
     */
    @Override
    public PendingRequest getNetwork() {
        return currentNetwork;
    }

    public void setDisableNetwork(boolean disable) {
        disableNetwork = disable;
    }
}
