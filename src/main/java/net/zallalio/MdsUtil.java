/*
 * Static helpers that ask Android's ConnectivityManager and TelephonyManager about the mobile
 * link. isMdsConnected and isMdsRoaming inspect the active network and return false when the
 * service or active network is absent. getDetailedNetworkClass maps TelephonyManager's network
 * type constant to a short name. No state is kept between calls, and each call fetches the system
 * service afresh.
 */
package net.zallalio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import logging.connection.ConnectionLogger;

public class MdsUtil {
    /**
     * Log tag passed to ConnectionLogger.
     */
    public static String TAG = "OM.MdsUtil";

    public static boolean isMdsConnected(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null){
            return false;
        }
        // getActiveNetworkInfo returns null when no network is active, which is reported as not
        // connected.
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (activeNetwork != null){
            ConnectionLogger.info(TAG, new Object[]{"active network:", activeNetwork});
            int activeNetworkType = activeNetwork.getType();
            // Any active type other than Wi-Fi counts as true, so an active ethernet link would
            // also return true.
            return (activeNetworkType != ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    public static boolean isMdsRoaming(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null){
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork != null){
                // Reports roaming for the active network, whatever its type, including Wi-Fi.
                return activeNetwork.isRoaming();
            }
        }
        return false;
    }

    public static String getDetailedNetworkClass(Context context) {
        String detailedNetworkClass;
        TelephonyManager mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelManager != null) {
            int networkType;
            // A SecurityException is treated the same as an unknown network type.
            try {
                networkType = mTelManager.getNetworkType();
            } catch (SecurityException e) {
                networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
            // Only the listed constants get names; any other value, such as NETWORK_TYPE_NR or
            // NETWORK_TYPE_GSM, falls to the default and returns "Unknown".
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    detailedNetworkClass = "1xRTT";
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                    detailedNetworkClass = "CDMA";
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                    detailedNetworkClass = "EDGE";
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    detailedNetworkClass = "EHRPD";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    detailedNetworkClass = "EVDO_0";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    detailedNetworkClass = "EVDO_A";
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    detailedNetworkClass = "EVDO_B";
                    break;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    detailedNetworkClass = "GPRS";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    detailedNetworkClass = "HSDPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                    detailedNetworkClass = "HSPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    detailedNetworkClass = "HSPAP";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    detailedNetworkClass = "HSUPA";
                    break;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                    detailedNetworkClass = "IDEN";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    detailedNetworkClass = "LTE";
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                    detailedNetworkClass = "UMTS";
                    break;

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    detailedNetworkClass = "Unknown";
                    break;
            }

        } else {
            // Lower-case "unknown" marks a missing TelephonyManager, while the switch returns
            // capitalised "Unknown", so callers comparing strings must allow for both.
            detailedNetworkClass = "unknown";
        }

        return detailedNetworkClass;
    }
}
