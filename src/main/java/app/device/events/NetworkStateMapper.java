/*
 * Translates Android network and supplicant enums into the app's own wlan types, and classifies a
 * NetworkInfo as online, connected or disconnected. Each map method starts from a fallback value
 * and overwrites it in a switch, so an input with no matching case keeps the fallback and only
 * produces a debug log. The receivers in this package call these static methods as broadcasts
 * arrive. isNetworkConnected builds on getNetworkType and NetworkUtil.isMobileType.
 */
package app.device.events;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;

import app.connection.telemetry.NetworkUtil;
import app.device.state.Logger2;
import app.wlan.types.ConnectionStatus2;
import app.wlan.types.ConnectivityState;
import app.wlan.types.LinkState;
import app.wlan.types.SupplicantState2;

public class NetworkStateMapper
{
    public static String tag = "OM.OSUtil";

    /**
     * SupplicantState Map
     */
    public static SupplicantState2 mapSupplicantState(SupplicantState sState)
    {
        // UNINITIALIZED doubles as the fallback, so an UNINITIALIZED input and any constant
        // without a case give the same result; for example, COMPLETED maps to COMPLETED, while an
        // unmatched value stays UNINITIALIZED.
        SupplicantState2 result = SupplicantState2.UNINITIALIZED;

        // The switch dereferences the argument, so a null state throws instead of mapping.
        switch (sState)
        {
            case ASSOCIATING:
                result = SupplicantState2.ASSOCIATING;
                break;
            case ASSOCIATED:
                result = SupplicantState2.ASSOCIATED;
                break;
            case AUTHENTICATING:
                result = SupplicantState2.AUTHENTICATING;
                break;
            case COMPLETED:
                result = SupplicantState2.COMPLETED;
                break;
            case DISCONNECTED:
                result = SupplicantState2.DISCONNECTED;
                break;
            case DORMANT:
                result = SupplicantState2.DORMANT;
                break;
            case FOUR_WAY_HANDSHAKE:
                result = SupplicantState2.FOUR_WAY_HANDSHAKE;
                break;
            case GROUP_HANDSHAKE:
                result = SupplicantState2.GROUP_HANDSHAKE;
                break;
            case INACTIVE:
                result = SupplicantState2.INACTIVE;
                break;
            case INTERFACE_DISABLED:
                result = SupplicantState2.INTERFACE_DISABLED;
                break;
            case INVALID:
                result = SupplicantState2.INVALID;
                break;
            case SCANNING:
                result = SupplicantState2.SCANNING;
                break;
            case UNINITIALIZED:
                result = SupplicantState2.UNINITIALIZED;
                break;
            default:
                // The default branch only logs; result still holds UNINITIALIZED when it is
                // returned.
                Logger2.debug(tag, "unknown state: ", result.toString());
        }

        return result;
    }

    public static LinkState mapDetailedState(NetworkInfo.DetailedState detailedState)
    {
        // Each listed detailed state maps one-to-one onto a LinkState, and unmatched inputs stay
        // UNKNOWN; VERIFYING_POOR_LINK is the only target without the LINK_ prefix.
        LinkState linkState = LinkState.UNKNOWN;
        switch (detailedState)
        {
            case IDLE:
                linkState = LinkState.LINK_IDLE;
                break;
            case OBTAINING_IPADDR:
                linkState = LinkState.LINK_OBTAINING_IPADDR;
                break;
            case SUSPENDED:
                linkState = LinkState.LINK_SUSPENDED;
                break;
            case VERIFYING_POOR_LINK:
                linkState = LinkState.VERIFYING_POOR_LINK;
                break;
            case AUTHENTICATING:
                linkState = LinkState.LINK_AUTHENTICATING;
                break;
            case BLOCKED:
                linkState = LinkState.LINK_BLOCKED;
                break;
            case CAPTIVE_PORTAL_CHECK:
                linkState = LinkState.LINK_CAPTIVE_PORTAL_CHECK;
                break;
            case CONNECTED:
                linkState = LinkState.LINK_CONNECTED;
                break;
            case CONNECTING:
                linkState = LinkState.LINK_CONNECTING;
                break;
            case DISCONNECTED:
                linkState = LinkState.LINK_DISCONNECTED;
                break;
            case DISCONNECTING:
                linkState = LinkState.LINK_DISCONNECTING;
                break;
            case SCANNING:
                linkState = LinkState.LINK_SCANNING;
                break;
            case FAILED:
                linkState = LinkState.LINK_FAILED;
                break;
            default:
                Logger2.debug(tag, "unknown state: ", detailedState.toString());
                break;
        }
        return linkState;
    }

    public static ConnectivityState mapNetworkState(NetworkInfo.State networkState)
    {
        // Only the five listed states have targets; any other NetworkInfo.State, such as UNKNOWN,
        // keeps ConnectivityState.UNKNOWN.
        ConnectivityState connectivityState = ConnectivityState.UNKNOWN;
        switch (networkState)
        {
            case CONNECTED:
                connectivityState = ConnectivityState.CONNECTED;
                break;
            case CONNECTING:
                connectivityState = ConnectivityState.CONNECTING;
                break;
            case DISCONNECTED:
                connectivityState = ConnectivityState.DISCONNECTED;
                break;
            case DISCONNECTING:
                connectivityState = ConnectivityState.DISCONNECTING;
                break;
            case SUSPENDED:
                connectivityState = ConnectivityState.SUSPENDED;
                break;
            default:
                Logger2.debug(tag, "unknown state: ", connectivityState.toString());
                break;
        }
        return connectivityState;
    }

    public static String getNetworkType(int networkTypeCode)
    {
        String networkType;
        switch (networkTypeCode)
        {
            case ConnectivityManager.TYPE_MOBILE:
                networkType = "mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = "wifi";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                networkType = "wimax";
                break;
            // Any code other than wifi or wimax is labelled mobile, including unrecognised ones;
            // for example, TYPE_ETHERNET yields "mobile".
            default:
                networkType = "mobile";
                break;
        }

        return networkType;
    }

    /**
     * Resolves to ONLINE for a connected network whose label NetworkUtil.isMobileType accepts, to
     * CONNECTED for any other connected network, and to DISCONNECTED otherwise.
     */
    public static ConnectionStatus2 isNetworkConnected(NetworkInfo ni)
    {
        String networkType;
        ConnectionStatus2 isConnected = ConnectionStatus2.DISCONNECTED;

        // A null NetworkInfo is logged and treated as DISCONNECTED rather than failing.
        if (ni == null)
        {
            Logger2.info(tag, "network info cannot be null");
            return isConnected;
        }

        Logger2.info(tag, "Network Info: ", ni.toString());
        // The decision rests on the text label rather than the raw type code, so unknown type
        // codes are judged as "mobile" here.
        networkType = NetworkStateMapper.getNetworkType(ni.getType());
        // The explicit CONNECTED state is tested first, and the isConnected() branch below repeats
        // the same mobile-versus-other choice, so either test passing leads to the same two
        // outcomes.
        if (ni.getState() == NetworkInfo.State.CONNECTED)
        {
            if (NetworkUtil.isMobileType(networkType))
            {
                isConnected = ConnectionStatus2.ONLINE;
            }
            else
            {
                isConnected = ConnectionStatus2.CONNECTED;
            }
        }
        else if (ni.isConnected())
        {
            if (NetworkUtil.isMobileType(networkType))
            {
                isConnected = ConnectionStatus2.ONLINE;
            }
            else
            {
                isConnected = ConnectionStatus2.CONNECTED;
            }
        }
        else
        {
            isConnected = ConnectionStatus2.DISCONNECTED;
        }

        return isConnected;
    }
}
