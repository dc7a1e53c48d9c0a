/*
 * State payload holding an entry list and redirect flag from the constructor, plus a backoff
 * factor and connection policy that stay 0.0 and null until assigned.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import inflight.policy.AuthServicePolicy;
import app.device.state.AmIOnEntry;
import wifi.network.WiFiNetwork;
import connection.policy.TimeoutPolicy.TimeoutEntry;
import app.wlan.types.ConnectionTrigger;

import java.util.List;

public class EntryListRequest extends NetworkRequest2 {
    public double backoffFactor;
    public boolean redirectEnabled;
    public List<AmIOnEntry> entries;
    public AuthServicePolicy connection;

    public EntryListRequest(@NonNull final List<AmIOnEntry> list, @NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net, boolean autoRedirect) {
        super(trigger, net);
        // The caller's list is stored by reference, so later changes to it show through here.
        entries = list;
        redirectEnabled = autoRedirect;
    }

    public void setAutoRedirectEnabled(boolean b) {
    }

    public void setTimeout(TimeoutEntry arg) {
    }
}
