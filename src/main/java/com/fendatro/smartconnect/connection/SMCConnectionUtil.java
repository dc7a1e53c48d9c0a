/*
 * Translates connection, Wi-Fi state and scan events from the lower platform layers into the
 * integer codes and types the SMC connection API reports, and merges SMC network lists into
 * platform WiFiNetwork lists. Every method is static and keeps no state, so calls need no setup or
 * order. The enum-based mappers switch on ordinal(), so their results depend on the declaration
 * order of ConnectionTrigger, ConnectionEventType and NetworkEventType. The two WiFiNetwork
 * helpers change the credential field of the objects passed in rather than working on copies they
 * make themselves.
 */
package com.fendatro.smartconnect.connection;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.credential.SMCCredential;
import app.provision.AuthorizationManager;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import com.sollevel.events.OMAvailableNetworksEvent;
import net.ixrino.ConnectivityState;
import net.ixrino.RetryState;
import wifi.network.WiFiNetwork;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SMCConnectionUtil {

    // Maps a connection event and its detail code to an SMC error code
    public static int getDetailedErrorCode(int connEventType, int connEventDetail, Object connEventExtraData) {
        // Stays 0 whenever no rule below matches, so 0 is the result for unknown detail codes and
        // for the two special event types when their extra data is missing or of another type.
        int detailedErrorCode = 0;

        // Event type 127 is decided only by the extra data and returns early, so its detail code
        // is never looked at; e.g. type 127 with AuthState.Rejected gives 109, and any other
        // AuthState gives 0.
        if (connEventType == 127) {
            if (connEventExtraData != null && connEventExtraData instanceof AuthorizationManager.AuthState) {
                if (connEventExtraData == AuthorizationManager.AuthState.Rejected) {
                    detailedErrorCode = 109;
                }
            }
            return detailedErrorCode;
        }

        // Event type 125 likewise ignores the detail code: a RetryState with retryCount 0 gives
        // 128, retryCount 1 gives 129, and any other count, e.g. 2, leaves 0.
        if (connEventType == 125) {
            if (connEventExtraData != null && connEventExtraData instanceof RetryState) {
                RetryState retryState = (RetryState) connEventExtraData;
                if (retryState.retryCount == 0) {
                    detailedErrorCode = 128;
                } else if (retryState.retryCount == 1) {
                    detailedErrorCode = 129;
                }
            }
            return detailedErrorCode;
        }

        // For all other event types only the detail code matters, and several detail codes can
        // share one result; e.g. details 17050 and 26050 both yield 112, while an unlisted detail
        // such as 12345 falls to default and yields 0.
        switch (connEventDetail) {
            case 20:
            case 50:
            case 51:
            case 52:
            case 53:
                detailedErrorCode = 117;
                break;
            case 14407:
            case 26000:
                detailedErrorCode = 113;
                break;
            case 17001:
            case 17402:
            case 17510:
            case 26010:
                detailedErrorCode = 108;
                break;
            case 17050:
            case 26050:
                detailedErrorCode = 112;
                break;
            case 17100:
            case 17505:
            case 26005:
                detailedErrorCode = 111;
                break;
            case 17102:
            case 17504:
            case 26102:
                detailedErrorCode = 115;
                break;
            case 17103:
            case 17300:
            case 18100:
                detailedErrorCode = 116;
                break;
            case 17105:
                detailedErrorCode = 103;
                break;
            case 17255:
                detailedErrorCode = 101;
                break;
            case 17303:
                detailedErrorCode = 120;
                break;
            case 17304:
            case 22500:
                detailedErrorCode = 104;
                break;
            case 17503:
                detailedErrorCode = 114;
                break;
            case 18101:
            case 23005:
                detailedErrorCode = 102;
                break;
            case 19001:
                detailedErrorCode = 106;
                break;
            case 19002:
                detailedErrorCode = 107;
                break;
            case 19109:
                detailedErrorCode = 125;
                break;
            case 19110:
                // Detail 19110 is the one case here that also reads the extra data: a
                // ConnectivityState with pendingCheck true gives 127, false gives 126, and no
                // ConnectivityState leaves 0.
                if (connEventExtraData != null && connEventExtraData instanceof ConnectivityState) {
                    if (((ConnectivityState) connEventExtraData).pendingCheck) {
                        detailedErrorCode = 127;
                    } else {
                        detailedErrorCode = 126;
                    }
                }
                break;
            case 20001:
                detailedErrorCode = 121;
                break;
            case 20002:
                detailedErrorCode = 122;
                break;
            case 20003:
                detailedErrorCode = 123;
                break;
            case 20004:
                detailedErrorCode = 124;
                break;
            case 21001:
                detailedErrorCode = 119;
                break;
            case 21002:
            case 99999:
                detailedErrorCode = 100;
                break;
            case 22002:
            case 22005:
            case 22101:
            case 22201:
            case 22301:
                detailedErrorCode = 118;
                break;
            case 26001:
                detailedErrorCode = 105;
                break;
            default:
                break;
        }

        return detailedErrorCode;
    }

    // Returns the name of a WifiManager WIFI_STATE_* value
    public static String getHumanReadableWifiState(int wifiState) {
        // Unlisted values fall to default and yield an empty string rather than a name, so a log
        // line for an out-of-range state such as 99 shows nothing.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            default:
                return "";
        }
    }

    public static int getConnectionMode(ConnectionTrigger connTrigger) {
        // Null triggers and ordinals outside 1 to 3, including ordinal 0, all map to mode 0.
        int connectionMode = 0;
        if (connTrigger != null) {
            // Connection modes follow the declaration order of ConnectionTrigger
            switch (connTrigger.ordinal()) {
                case 1:
                    connectionMode = 1;
                    break;
                case 2:
                    connectionMode = 2;
                    break;
                case 3:
                    connectionMode = 3;
                    break;
            }
        }
        return connectionMode;
    }

    /**
     * Reverse of the overload above for modes 1 to 3; any other int, e.g. 0 or 4, gives
     * UNINITIALIZED. The pair only round-trips if ordinals 1, 2 and 3 are OS_CONN, USER_CONN and
     * AUTO_CONN, so reordering ConnectionTrigger changes results without any error.
     */
    public static ConnectionTrigger getConnectionMode(int connMode) {
        ConnectionTrigger connectionTrigger = ConnectionTrigger.UNINITIALIZED;
        switch (connMode) {
            case 3:
                connectionTrigger = ConnectionTrigger.AUTO_CONN;
                break;
            case 2:
                connectionTrigger = ConnectionTrigger.USER_CONN;
                break;
            case 1:
                connectionTrigger = ConnectionTrigger.OS_CONN;
                break;
        }
        return connectionTrigger;
    }

    public static int getConnectionStatusCode(ConnectionEventType capiConnEventType) {
        // Stays -1 for a null event type or any ordinal without a case, such as 4 to 7, 9, 12, 19,
        // 35 or 42 to 46, so -1 marks an event that has no status code.
        int connectionStatusCode = -1;

        if (capiConnEventType != null) {
            // Status codes are keyed by the declaration order of ConnectionEventType
            switch (capiConnEventType.ordinal()) {
                // Ordinal 0 yields 112, the value isDisconnected tests for.
                case 0:
                    connectionStatusCode = 112;
                    break;
                case 1:
                case 8:
                    connectionStatusCode = 101;
                    break;
                case 2:
                    connectionStatusCode = 102;
                    break;
                case 3:
                case 13:
                    connectionStatusCode = 121;
                    break;
                case 10:
                    connectionStatusCode = 103;
                    break;
                case 11:
                    connectionStatusCode = 104;
                    break;
                case 14:
                    connectionStatusCode = 113;
                    break;
                case 15:
                    connectionStatusCode = 114;
                    break;
                case 16:
                case 20:
                case 21:
                case 22:
                    connectionStatusCode = 108;
                    break;
                case 17:
                    connectionStatusCode = 105;
                    break;
                case 18:
                    connectionStatusCode = 106;
                    break;
                case 23:
                    connectionStatusCode = 115;
                    break;
                case 24:
                    connectionStatusCode = 118;
                    break;
                case 25:
                    connectionStatusCode = 117;
                    break;
                case 26:
                    connectionStatusCode = 120;
                    break;
                case 27:
                    connectionStatusCode = 116;
                    break;
                case 28:
                    connectionStatusCode = 119;
                    break;
                case 29:
                    connectionStatusCode = 122;
                    break;
                case 30:
                    connectionStatusCode = 129;
                    break;
                case 31:
                    connectionStatusCode = 130;
                    break;
                case 32:
                    connectionStatusCode = 110;
                    break;
                // Ordinal 33 yields 111, the value isOnline accepts.
                case 33:
                    connectionStatusCode = 111;
                    break;
                case 34:
                    connectionStatusCode = 107;
                    break;
                case 36:
                    connectionStatusCode = 123;
                    break;
                case 37:
                    connectionStatusCode = 126;
                    break;
                case 38:
                    connectionStatusCode = 124;
                    break;
                case 39:
                    connectionStatusCode = 125;
                    break;
                case 40:
                    connectionStatusCode = 127;
                    break;
                case 41:
                    connectionStatusCode = 128;
                    break;
                case 47:
                    connectionStatusCode = 131;
                    break;
                default:
                    break;
            }
        }

        return connectionStatusCode;
    }

    /**
     * Compares against codes produced by getConnectionStatusCode; -1 and every other code give
     * false.
     */
    public static boolean isDisconnected(int connectionStatusCode) {
        return connectionStatusCode == 112;
    }

    public static boolean isOnline(int connectionStatusCode) {
        return connectionStatusCode == 111;
    }

    public static int getScanUpdateType(OMAvailableNetworksEvent.NetworkEventType type) {
        // Null and ordinals beyond 3 give 0. The mapping is not the identity, e.g. ordinal 1 gives
        // 4 and ordinal 3 gives 2, so reordering NetworkEventType changes which update type is
        // reported.
        int updateType = 0;
        if (type != null) {
            // Update types are keyed by the declaration order of NetworkEventType
            switch (type.ordinal()) {
                case 0:
                    updateType = 1;
                    break;
                case 1:
                    updateType = 4;
                    break;
                case 2:
                    updateType = 3;
                    break;
                case 3:
                    updateType = 2;
                    break;
            }
        }

        return updateType;
    }

    public static boolean isMarkedForFHIS2Probe(SMCWiFiNetwork smcWiFiNetwork) {
        // A null network counts as not marked, so callers need no null check of their own.
        return smcWiFiNetwork != null &&
                smcWiFiNetwork.isMarkedForFHIS2UserProbe();
    }

    /**
     * Copies the credential of the first SMC network with the same SSID onto the given WiFiNetwork
     * and returns that same instance; later SMC entries with that SSID are ignored because of the
     * break, and a null credential leaves any existing one in place.
     */
    public static WiFiNetwork getWiFiNetwork(ArrayList<SMCWiFiNetwork> smcWiFiNetworks,
                                             WiFiNetwork wiFiNetwork) {
        // If either argument is null the merge is skipped and the input WiFiNetwork is returned as
        // it was, null included.
        if (smcWiFiNetworks != null && wiFiNetwork != null) {
            for (SMCWiFiNetwork smcWiFiNetwork : smcWiFiNetworks) {
                if (wiFiNetwork.isSsidSame(smcWiFiNetwork.getSsid())) {
                    final SMCCredential credential = smcWiFiNetwork.getCredential();
                    if (credential != null) {
                        wiFiNetwork.credential = credential;
                    }
                    break;
                }
            }
        }
        return wiFiNetwork;
    }

    //Respect the order of the smcWifiNetworks
    public static List<WiFiNetwork> getWifiNetworks(List<SMCWiFiNetwork> smcWifiNetworks,
                                                    List<WiFiNetwork> wiFiNetworks) {
        // Returns the given platform list itself, not a copy, when either input is null.
        if (smcWifiNetworks == null || wiFiNetworks == null) return wiFiNetworks;
        // LinkedHashSet keeps insertion order and drops repeats under WiFiNetwork equality, so a
        // network added in the first pass is not added again by the second pass.
        LinkedHashSet<WiFiNetwork> ret = new LinkedHashSet<WiFiNetwork>();
        for (SMCWiFiNetwork smcWiFiNetwork : smcWifiNetworks) {
            // No break here: every platform network whose SSID matches is taken and gets the
            // credential, so e.g. SMC order [B, A] over platform list [A, B, C] adds B, then A.
            for (WiFiNetwork currentWiFi: wiFiNetworks) {
                if (currentWiFi.isSsidSame(smcWiFiNetwork.getSsid())) {
                    final SMCCredential credential = smcWiFiNetwork.getCredential();
                    if (credential != null) {
                        currentWiFi.credential = credential;
                    }
                    ret.add(currentWiFi);
                }
            }
        }

        // Appends the remaining platform networks in their own order; with the example above the
        // result is [B, A, C].
        for (WiFiNetwork currentWiFi: wiFiNetworks) {
            ret.add(currentWiFi);
        }

        // The returned list is new, but its elements are the same WiFiNetwork objects passed in,
        // whose credentials may now have been replaced.
        return new ArrayList<WiFiNetwork>(ret);
    }
}
