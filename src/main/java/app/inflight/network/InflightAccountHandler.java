/*
 * Maps an inflight account reply to two preference entries, so the base callback saves the
 * username under INFLIGHT_USER and the password under INFLIGHT_PASS after each successful reply
 * with a body.
 */
package app.inflight.network;

import android.content.Context;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import app.diagnostics.PrefKey;

public class InflightAccountHandler extends KeyMappingCallback<ManagedConnectivity.InflightAccount> {

    public InflightAccountHandler(Context context) {
        super(context);
        handlers.put(PrefKey.INFLIGHT_USER, ManagedConnectivity.InflightAccount::getUsername);
        handlers.put(PrefKey.INFLIGHT_PASS, ManagedConnectivity.InflightAccount::getPassword);
    }
}
