/*
 * State payload built around a TokenRequest, with public mutable fields that later steps fill in.
 * These are a URL, a list of entries, credentials, a token and user, a config payload, and several
 * Api values for different states. Only config is set in the constructor, and every other field
 * starts null until assigned.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import inflight.policy.AuthServicePolicy.Api;
import app.device.state.AmIOnEntry;
import fhis.cache.FhisConfigEntry;
import app.connection.CredentialInfo;
import wifi.network.WiFiNetwork;
import app.wlan.types.ConnectionTrigger;

import java.util.ArrayList;

public class AmIonRequest extends NetworkRequest2 {
    public final TokenRequest config;

    public String url;
    public ArrayList<AmIOnEntry> amIonList;
    public CredentialInfo credentials;
    public Api retryState;
    public Api connectedState;
    public Api failoverState;
    public Api roamingState;
    public Api finalState;
    public FhisConfigEntry payload;
    public String token;
    public String user;

    public AmIonRequest(@NonNull final ConnectionTrigger trigger, @NonNull final WiFiNetwork net, @NonNull final TokenRequest newRequest) {
        super(trigger, net);
        config = newRequest;
    }

    /**
     * Returns the stored list itself, so callers see, and can change, the entries held here.
     */
    public ArrayList<AmIOnEntry> getAmIonList() {
        return amIonList;
    }
}
