/*
 * State payload carrying a failure reason plus autoRetry and forceRefresh flags; one constructor
 * sets both flags, while the other leaves them false.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.WifiFailureReason;

public class ChannelRequest extends NetworkRequest2 {

    /**
     * Both flags default to false, which the three-argument constructor relies on since it never
     * assigns them.
     */
    public boolean autoRetry =false;
    public boolean forceRefresh=false;
    public final WifiFailureReason channel;

    public ChannelRequest(@NonNull final WifiFailureReason channelRequest, @NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net,
                          boolean autoRetry, boolean refresh) {
        // The network argument is a PendingRequest, so any pending network type can be passed, not
        // just Wi-Fi.
        super(trigger, net);
        channel= channelRequest;
        this.autoRetry=autoRetry;
        this.forceRefresh=refresh;
    }

    public ChannelRequest(@NonNull final WifiFailureReason channelRequest, @NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net) {
        super(trigger, net);
        channel = channelRequest;
    }

}
