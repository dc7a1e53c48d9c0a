/*
 * State payload for stepping through a list of auth service policies. Entries starts as an empty
 * LinkedList, index starts at -1 and currentEntry at null until the six-argument constructor or
 * later code sets them. The persistent flag comes from the forceTcp argument, and amIonEntries
 * starts null until setAmIOnEntries assigns it.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import inflight.policy.AuthServicePolicy;
import app.device.state.AmIOnEntry;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;

import java.util.LinkedList;
import java.util.List;

public class EntriesRequest extends NetworkRequest2 {
    public boolean persistent = false;
    public List<AuthServicePolicy> entries = new LinkedList<>();
    public List<AmIOnEntry> amIonEntries;
    /**
     * -1 means no entry has been chosen yet; the six-argument constructor replaces it with the
     * index it is given.
     */
    public int index = -1;
    public AuthServicePolicy currentEntry = null;
    public Object payload;

    public EntriesRequest(@NonNull final ConnectionTrigger trigger, PendingRequest net, boolean forceTcp) {
        super(trigger, net);
        persistent = forceTcp;
    }

    public EntriesRequest(@NonNull final ConnectionTrigger trigger, PendingRequest net,
            boolean forceTcp, int i, AuthServicePolicy current, Object payloadPassed) {
        super(trigger, net);
        persistent = forceTcp;
        index = i;
        currentEntry = current;
        payload = payloadPassed;
    }

    public void setAmIOnEntries(List<AmIOnEntry> amIOnEntries) {
        this.amIonEntries = amIOnEntries;
    }

    public void setBehindCaptivePortal(boolean ubehindCaptive) {
    }
}
