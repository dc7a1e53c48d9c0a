/*
 * Request payload that narrows NetworkRequest2 to a mobile network; its constructor accepts only
 * an MdsNetwork, which is stored as the inherited network.
 */
package net.zallalio.request;

import androidx.annotation.NonNull;

import net.zallalio.MdsNetwork;
import net.rentarex.NetworkRequest2;
import app.wlan.types.ConnectionTrigger;

public class MdsNetworkRequest extends NetworkRequest2 {

    public MdsNetworkRequest(@NonNull ConnectionTrigger trigger, @NonNull MdsNetwork net) {
        super(trigger, net);
    }
}
