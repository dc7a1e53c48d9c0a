/*
 * State payload that adds an optional alias string and optional DHCP settings to the trigger and
 * network held by NetworkRequest2; either extra may be null, as its annotation allows.
 */
package net.rentarex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import wifi.network.DhcpInfo2;
import wifi.network.WiFiNetwork;
import app.wlan.types.ConnectionTrigger;

public class AliasedRequest extends NetworkRequest2 {

    public final String alias;
    public final DhcpInfo2 settings;

    public AliasedRequest(@NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net, @Nullable String alias, @Nullable DhcpInfo2 settings) {
        super(trigger, net);
        this.alias = alias;
        this.settings=settings;
    }
}
