package app.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.telekom.premiumwifi.R;

import app.diagnostics.PrefKey;
import app.vpn.ui.StartupTask;
import app.vpn.ui.VpnStarter;
import app.wifi.client.android.ui.util.WifiConnectionUtil;

import de.blinkt.openvpn.core.VPNLaunchHelper;

/**
 * When the networks screen starts or stops the VPN, and the location rationale it shows.
 */
public final class VpnHelper {

    public static void startVpn(Context context) {
        new Thread(new StartupTask(new VpnStarter(), context.getApplicationContext()), "vpn-start").start();
    }

    public static void stopVpn(Context context) {
        VPNLaunchHelper.stopOpenVpn(context);
    }

    /** The VPN is not offered without a stored VPN account or on a network that is not Wi-Fi. */
    public static boolean isVpnExcluded(Context context, SMCNetwork network) {
        return !(network instanceof SMCWiFiNetwork)
                || TextUtils.isEmpty(PrefKey.VPN_USER.getStringValue(context))
                || TextUtils.isEmpty(PrefKey.VPN_PASS.getStringValue(context));
    }

    /**
     * An open (unencrypted) connected Wi-Fi network needs the VPN, unless the user turned it off
     * or the VPN is not offered.
     */
    public static boolean isVpnRequired(Context context, SMCNetwork network) {
        if (isVpnExcluded(context, network) || PrefKey.VPN_MANUAL_DISABLED.getBooleanValue(context))
            return false;
        SMCWiFiNetwork wifi = (SMCWiFiNetwork) network;
        return WifiConnectionUtil.isConnected(wifi.getConnectionStatus()) && SMCWiFiNetwork.OPEN.equals(wifi.getSecurity());
    }

    public static void showPermissionRationale(Activity activity, DialogInterface.OnClickListener onOk,
                                               DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_reason_location_provider)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .create()
                .show();
    }
}
