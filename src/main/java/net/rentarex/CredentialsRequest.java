/*
 * State payload that attaches a final, non-null CredentialInfo to a trigger and pending network,
 * exposed through getCredentials.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.connection.CredentialInfo;
import app.connection.PendingRequest;
import app.wlan.types.ConnectionTrigger;

public class CredentialsRequest extends NetworkRequest2 {
    public final CredentialInfo credentials;

    public CredentialsRequest(@NonNull final ConnectionTrigger trigger, @NonNull final PendingRequest net, @NonNull final CredentialInfo newCredentials) {
        super(trigger, net);
        credentials = newCredentials;
    }

    public CredentialInfo getCredentials() {
        return credentials;
    }
}
