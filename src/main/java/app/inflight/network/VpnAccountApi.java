/*
 * Fetches the VPN account for the stored JW_TOKEN and writes its user, password and validity dates
 * to preferences. getVpnAccount builds the service without a logging interceptor, against the base
 * URL from resources, and the private callback stores the reply and then notifies the optional
 * listener.
 */
package app.inflight.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dratetro.telekom.android.smartconnector.networking.IDMWebservice;

import app.diagnostics.PrefKey;

import com.telekom.premiumwifi.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class VpnAccountApi extends ServiceFactory {

    public final Context context;

    public VpnAccountApi(Context context) {
        this.context = context;
    }

    public interface OnSuccessListener {
        void onSuccess();
    }

    public static void getVpnAccount(Context context, OnSuccessListener callback) {
        IDMWebservice webservice = new VpnAccountApi(context).create(IDMWebservice.class, null);

        // An empty or missing token ends the call with no request sent and no call to the
        // listener.
        String token = PrefKey.JW_TOKEN.getStringValue(context);
        if(TextUtils.isEmpty(token))
            return;

        webservice.getVpnAccount(token).enqueue(new VpnAccountCallback(context, callback));
    }

    @Override
    public String getBaseUrl() {
        // string resource, so a build can point the app at another server
        return context.getString(R.string.vpn_account_base_url);
    }

    private static class VpnAccountCallback implements Callback<IDMWebservice.VpnAccount> {

        public final Context context;

        public final OnSuccessListener listener;

        public VpnAccountCallback(Context context, OnSuccessListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call<IDMWebservice.VpnAccount> call, Response<IDMWebservice.VpnAccount> response) {
            // An HTTP error or an empty body is dropped without logging, and only onFailure logs,
            // so the listener hears only of success.
            if(response.isSuccessful() && response.body() != null) {
                String user = response.body().getUsername();
                String pass = response.body().getPassword();

                PrefKey.VPN_USER.setValue(context, user);
                PrefKey.VPN_PASS.setValue(context, pass);
                PrefKey.VPN_VALID_FROM.setValue(context, response.body().getValidfrom());
                PrefKey.VPN_VALID_TO.setValue(context, response.body().getValidto());

                // The listener runs after all four preferences are written, so it can read them; a
                // null listener is allowed.
                if(listener != null) {
                    listener.onSuccess();
                }
            }
        }

        @Override
        public void onFailure(Call<IDMWebservice.VpnAccount> call, Throwable t) {
            Log.e(VpnAccountCallback.class.getCanonicalName(), "Failed to retrieve VPN account configuration", t);
        }
    }
}
