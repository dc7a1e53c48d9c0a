package app.inflight.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dratetro.telekom.android.smartconnector.networking.IDMWebservice;

import app.diagnostics.PrefKey;

import m.b_2;
import m.d_2;
import m.u;

public final class VpnAccountApi extends ServiceFactory {

    public interface OnSuccessListener {
        void onSuccess();
    }

    /**
     * Does nothing when no JW token is stored, and the callback then never runs.
     */
    public static void getVpnAccount(Context context, OnSuccessListener callback) {
        IDMWebservice webservice = new VpnAccountApi().create(IDMWebservice.class, null);

        String token = PrefKey.JW_TOKEN.getStringValue(context);
        if(TextUtils.isEmpty(token))
            return;

        // Runs asynchronously. The listener is told only on success, so a caller can't tell a
        // failure from a pending call.
        webservice.getVpnAccount(token).enqueue(new VpnAccountCallback(context, callback));
    }

    @Override
    public String getBaseUrl() {
        return "https://idm.de.telekom-vpn.net/";
    }

    private static class VpnAccountCallback implements d_2<IDMWebservice.VpnAccount> {

        public final Context context;

        public final OnSuccessListener listener;

        public VpnAccountCallback(Context context, OnSuccessListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onResponse(b_2<IDMWebservice.VpnAccount> call, u<IDMWebservice.VpnAccount> response) {
            // User, password and validity range are stored together. On an error response or a
            // null b, nothing is stored and the listener is not called.
            if(response.isSuccessful() && response.b != null) {
                String user = response.b.getUsername();
                String pass = response.b.getPassword();

                PrefKey.VPN_USER.setValue(context, user);
                PrefKey.VPN_PASS.setValue(context, pass);
                PrefKey.VPN_VALID_FROM.setValue(context, response.b.getValidfrom());
                PrefKey.VPN_VALID_TO.setValue(context, response.b.getValidto());

                if(listener != null) {
                    listener.onSuccess();
                }
            }
        }

        @Override
        public void onFailure(b_2<IDMWebservice.VpnAccount> call, Throwable t) {
            // A network failure is only logged, and the listener is not called.
            Log.e(VpnAccountCallback.class.getCanonicalName(), "Failed to retrieve VPN account configuration", t);
        }
    }
}
