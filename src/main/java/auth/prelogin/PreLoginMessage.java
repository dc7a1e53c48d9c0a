/*
 * Represents a pre-login request that holds a name and its own copy of the given network auth
 * config entries. The policy state is not set here and is left for callers to assign.
 */
package auth.prelogin;

import app.config.NetworkRecord;
import auth.LoginRequest;
import inflight.policy.AuthServicePolicy;

import java.util.LinkedList;
import java.util.List;

public class PreLoginMessage extends LoginRequest {
    /**
     * The constructor adds the caller's entries to this list, so later changes to the caller's
     * list do not affect it.
     */
    public final List<NetworkRecord.PrpAuthConfig> entries = new LinkedList<>();
    public final String name;
    public AuthServicePolicy.Api state;

    public PreLoginMessage(String name, List<NetworkRecord.PrpAuthConfig> entries) {
        this.name = name;
        this.entries.addAll(entries);
    }
}
