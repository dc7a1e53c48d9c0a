package app.vpn.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.diagnostics.PrefKey;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Starts OpenVPN with the VPN account stored by VpnAccountApi, trying again up to the given number
 * of times while the connection does not come up.
 */
public class VpnStarter {

    public void start(Context context, int attempts) {
        String user = PrefKey.VPN_USER.getStringValue(context);
        String pass = PrefKey.VPN_PASS.getStringValue(context);
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            Log.w(VpnStarter.class.getCanonicalName(), "No VPN account stored");
            return;
        }
        VpnProfile profile = new VpnProfile(context.getPackageName());
        profile.mUsername = user;
        profile.mPassword = pass;
        for (int i = 0; i < attempts; i++) {
            VPNLaunchHelper.startOpenVpn(profile, context);
            if (VpnStatus.getLastLevel() == ConnectionStatus.LEVEL_CONNECTED)
                return;
        }
    }
}
