/*
 * Saves the token from a successful reply under JW_TOKEN, the preference VpnAccountApi reads
 * before asking for the VPN account.
 */
package app.inflight.network;

import android.content.Context;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import app.diagnostics.PrefKey;

public final class TokenHandler extends KeyMappingCallback<ManagedConnectivity.Token> {

    public TokenHandler(Context context) {
        super(context);
        handlers.put(PrefKey.JW_TOKEN, ManagedConnectivity.Token::getToken);
    }
}
