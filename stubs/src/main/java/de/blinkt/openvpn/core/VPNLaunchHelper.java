// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VPNLaunchHelper, which is not served. There is
// no OpenVPN process here: a profile with credentials connects, one without fails to log in.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public final class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START);
        if (profile.mUsername == null || profile.mUsername.isEmpty()
                || profile.mPassword == null || profile.mPassword.isEmpty()) {
            VpnStatus.updateStateString("AUTH_FAILED", "no credentials", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
            return;
        }
        VpnStatus.updateStateString("WAIT", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
    }

    /** Ends the running connection (what the OpenVPN service's stopVPN does). */
    public static void stopOpenVpn(Context context) {
        VpnStatus.setConnectedVPN(null);
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
