/*
 * State payload for an authentication attempt. It holds a fixed access type, retry limit, optional
 * list of failover error codes and strict flag, plus a mutable connection policy assigned after
 * construction.
 */
package net.rentarex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import inflight.policy.AuthServicePolicy;
import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionTrigger;

import java.util.List;

public class AuthRequest extends NetworkRequest2 {
    public final AccessType authMethod;
    public final int maxRetries;
    public final boolean strict;
    public final List<Integer> failoverErrors;
    public AuthServicePolicy connection;

    public AuthRequest(int retries, @NonNull final AccessType method, @NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net, @Nullable List<Integer> errors, boolean exclude) {
        super(trigger, net);
        maxRetries = retries;
        authMethod = method;
        // May be null, as its annotation allows, so readers must check before looking up codes.
        failoverErrors = errors;
        // The constructor argument named exclude is what sets strict.
        strict = exclude;
    }

    public AccessType getAuthMethod() {
        return authMethod;
    }
}
