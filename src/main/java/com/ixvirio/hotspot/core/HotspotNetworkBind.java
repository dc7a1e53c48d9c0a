/*
 * Binds an existing native socket, given as a raw file descriptor number, to the Android network
 * whose numeric ID matches, so the socket's traffic goes over that network. hotspotNetworkBind
 * finds the network with getNetworkById. That lookup first logs the capabilities of every network,
 * then matches on the decimal number in each Network's string form. Errors are logged and reported
 * as -1 or null instead of being thrown.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import app.util.AppHelpers;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

public class HotspotNetworkBind {
    public static final String TAG = "HotspotNetworkBind";

    /**
     * Returns null when no network matches or ConnectivityManager fails. A network whose string is
     * not a plain integer is logged and skipped. For example, with networks "100" and "101" and a
     * networkId of 101, the second network is returned.
     */
    @TargetApi(23)
    public static Network getNetworkById(Context context, int networkId) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService("connectivity");
            logAllNetworkCapabilities(context);
            Network[] networks = connMgr.getAllNetworks();
            for (Network network : networks) {
                try {
                    int network_id = Integer.valueOf(network.toString()).intValue();
                    Hotspot.hotspotLog(TAG, Log.INFO, "Network " + network_id);
                    if (network_id == networkId) {
                        return network;
                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception getting network by ID: " + e.toString());
                }
            }
        } catch (Exception e2) {
            Hotspot.hotspotLog(TAG, AppHelpers.wrapStringBuilder("Exception getting network by ID (2): ").append(e2.toString()).toString());
            Hotspot.hotspotLogStackTrace(TAG, e2);
        }
        return null;
    }

    /**
     * Returns 0 on success and -1 on any failure. When no network matches, network is null and
     * bindSocket throws NullPointerException into the catch. fd only wraps the number and is not
     * closed here.
     */
    @TargetApi(23)
    public static int hotspotNetworkBind(Context context, int socketFD, int network_id) {
        try {
            Network network = getNetworkById(context, network_id);
            FileDescriptor fd = new FileDescriptor();
            // sets the raw descriptor number through the hidden FileDescriptor setter
            Method method = FileDescriptor.class.getMethod("setInt$", Integer.TYPE);
            method.invoke(fd, Integer.valueOf(socketFD));
            // bindSocket sends the socket's traffic over this network; Android requires that the
            // socket is not yet connected.
            network.bindSocket(fd);
            return 0;
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, AppHelpers.wrapStringBuilder("Throwable in hotspotNetworkBind: ").append(t.toString()).toString());
            return -1;
        }
    }

    /**
     * Logs one INFO line per network listing only the labels that apply, such as "Network
     * capabilities of 100: Internet WIFI Validated". A network whose ID parse or capabilities
     * lookup fails is skipped without logging.
     */
    @TargetApi(23)
    public static void logAllNetworkCapabilities(Context context) {
        boolean captive;
        boolean internet;
        boolean wifi;
        boolean cell;
        boolean validated;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService("connectivity");
            for (Network network : connMgr.getAllNetworks()) {
                try {
                    int network_id = Integer.valueOf(network.toString()).intValue();
                    NetworkCapabilities cap = connMgr.getNetworkCapabilities(network);
                    StringBuilder printStringBuilderAppend = new StringBuilder().append("Network capabilities of ").append(network_id).append(":");
                    // Each numeric constant is the Android NetworkCapabilities value that matches
                    // the label it adds.
                    if (cap.hasCapability(17)) {
                        captive = true;
                    } else {
                        captive = false;
                    }
                    StringBuilder sbAppend = printStringBuilderAppend.append(captive ? " Captive portal" : "");
                    if (cap.hasCapability(12)) {
                        internet = true;
                    } else {
                        internet = false;
                    }
                    StringBuilder sbAppend2 = sbAppend.append(internet ? " Internet" : "");
                    if (cap.hasTransport(1)) {
                        wifi = true;
                    } else {
                        wifi = false;
                    }
                    StringBuilder sbAppend3 = sbAppend2.append(wifi ? " WIFI" : "");
                    if (cap.hasTransport(0)) {
                        cell = true;
                    } else {
                        cell = false;
                    }
                    StringBuilder sbAppend4 = sbAppend3.append(cell ? " Cellular" : "");
                    if (cap.hasCapability(16)) {
                        validated = true;
                    } else {
                        validated = false;
                    }
                    Hotspot.hotspotLog(TAG, Log.INFO, sbAppend4.append(validated ? " Validated" : "").toString());
                } catch (Exception e2) {
                    // a network that can't be described is skipped
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }
}
