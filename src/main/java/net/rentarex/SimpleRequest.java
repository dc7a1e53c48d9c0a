/*
 * State payload with enabled and retry flags that default to false and an entry list that starts
 * null; the three-argument constructor also sets enabled.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.device.state.AmIOnEntry;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;

import java.util.List;

public class SimpleRequest extends NetworkRequest2 {
    public boolean enabled = false;
    public boolean retry = false;
    public List<AmIOnEntry> entries;

    public SimpleRequest(@NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net) {
        super(trigger, net);
    }
    public SimpleRequest(boolean enabled, @NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net) {
        super(trigger, net);
        this.enabled=enabled;
    }
}
