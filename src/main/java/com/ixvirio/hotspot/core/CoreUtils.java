/*
 * Static helpers for Wi-Fi and network state checks, BSSID formatting, hex encoding and MD5
 * hashing. isWifiConnected uses stripBssid and reports why it returns false through quietLog,
 * which drops the message when quiet is true. hexString and unhexString convert between text and
 * lowercase hex using the platform default charset. No state is kept besides the HEX digit table.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebSettings;

import java.security.MessageDigest;

public class CoreUtils {

	/**
	 * Indexed by a 4-bit nibble, 0 to 15, to give its lowercase hex digit.
	 */
	public static final char[] HEX = "0123456789abcdef".toCharArray();
	public static final String TAG = "CoreUtils";
	
	public static boolean hasEnterpriseSecureCapabilities(String capabilities) {
		// Plain substring test on the scan capability string; a null argument throws
		// NullPointerException.
		if (capabilities.contains("EAP")) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean hasSecureCapabilities(String capabilities) {
		// Any one of the three markers is enough to count as secured.
		if (capabilities.contains("WEP") || capabilities.contains("WPA") || capabilities.contains("RSN")) {
			return true;
		} else {
			return false;
		}
	}

	public static String hexString(String arg)
	{
		if (arg == null)
		{
			return null;
		}
		// Do we have quotes?
		if (arg.length() >= 2 && arg.substring(0,1).equals("\"")) // Python equivalent: arg[1:-1]
		{
			// Drops the first and last characters, so "ab" with its quotes becomes ab.
			arg = arg.substring(1, arg.length() - 1);
		}
		// Uses the platform default charset, so unhexString must run with the same one to get the
		// text back.
		byte[] in = arg.getBytes();
		char[] out = new char[in.length*2];
		for (int i=0; i<in.length; i++)
		{
			// Masking turns the signed byte into 0..255 first, so byte 0x6a gives HEX[6]='6' and
			// HEX[10]='a'.
			out[i*2] = HEX[(in[i]&0xf0)>>>4];
			out[i*2+1] = HEX[in[i]&0xf];
		}
		return new String(out);
	}

	public static boolean isWifiConnected(Context context, WifiInfo wi) {
		return isWifiConnected(context,wi,false);
	}

	public static boolean isWifiConnected(Context context, WifiInfo wi, boolean quiet) {

        String bssid = null;
        String ssid = null;
        SupplicantState supState = null;
        int ipAddr = 0;

		// When no WifiInfo is given, the current one is fetched from WifiManager.
		if (wi == null) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				wi = wm.getConnectionInfo();
			}
		}

		// Checks run in order and the first one that fails decides the log message; an exception
		// is logged even when quiet is set.
		try {
            if (wi == null) {
				quietLog(quiet,"isWifiConnected: wi == null");
                return false;
            }

            supState = wi.getSupplicantState();
            if (supState != SupplicantState.COMPLETED) {
				quietLog(quiet,"isWifiConnected: getSupplicantState == " + wi.getSupplicantState());
                return false;
            }

            bssid = wi.getBSSID();
            if (bssid == null) {
				quietLog(quiet,"isWifiConnected: bssid == null");
				return false;
			}
            ssid = wi.getSSID();
			if (ssid == null) {
				quietLog(quiet,"isWifiConnected: ssid == null");
				return false;
			}
            ipAddr = wi.getIpAddress();
			if (ipAddr == 0) {
				quietLog(quiet,"isWifiConnected: ipaddr == 0");
				return false;
			}
			// An all-zero BSSID is rejected; stripBssid removes the colons, so 00:00:00:00:00:00
			// compares as 000000000000.
			if ((CoreUtils.stripBssid(bssid)).equals("000000000000")) {
                // Bogus BSSID
				quietLog(quiet,"isWifiConnected: bssid == 000000000000");
                return false;
            }

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + e);
            return false;
        }

        return true;
	}

    public static boolean isAnyConnected(Context context) {
        boolean connected = false;

        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {

            NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected.
            connected = !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
        }

        return connected;
    }

	public static String md5(String text) {
		if (text == null)
			return null;

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			// Hashes the default-charset bytes of the text.
			digest.update(text.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				String ms = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes, so 0x0f gives 0f and the 16-byte digest always yields
				// 32 characters.
				if (ms.length() == 1) {
					ms = '0' + ms;
				}
				hexString.append(ms);
			}
			return hexString.toString();

		} catch (Exception e) {
		}
		// Reached only when the digest step throws, which turns any failure into null.
		return null;
	}
	
	public static String stripBssid(String bssid) {
		if (bssid == null) {
			return null;
		}
		bssid = bssid.replace(":", "");
		return bssid;
	}
	public static String unStripBssid(String bssid) {
		String temp;

		if (bssid == null) {
			return null;
		}
		// Only a 12-character string is regrouped; any other length comes back unchanged, with or
		// without colons.
		if (bssid.length() != 12) {
			// It may already be unstripped
			return bssid;
		}

		// aabbccddeeff becomes aa:bb:cc:dd:ee:ff.
		temp = bssid.substring(0, 2) + ":";
		temp += bssid.substring(2, 4) + ":";
		temp += bssid.substring(4, 6) + ":";
		temp += bssid.substring(6, 8) + ":";
		temp += bssid.substring(8, 10) + ":";
		temp += bssid.substring(10, 12);

		return temp;
	}

	static public String getDefaultUserAgentString(Context context) {
		String userAgent = null;
		try {
			// Any exception leaves userAgent null, so callers must handle a null result.
			userAgent = WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
		}
		return userAgent;
	}
	@TargetApi(17)
	private static class NewApiWrapper {
		public static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}
	
	public static String unhexString(String arg)
	{
		if (arg == null)
		{
			return null;
		}
	    // Two hex digits make one byte, so 6162 gives bytes 0x61 and 0x62, which is ab in an
	    // ASCII-compatible charset. Odd-length input throws on its last pair, and a non-hex digit
	    // throws NumberFormatException.
	    byte[] in = new byte[arg.length()/2];
	    for (int i=0, j=0; i<arg.length(); j++, i+=2)
	    {
	        in[j] = (byte)(0xff & Integer.parseInt(arg.substring(i,i+2),16));
	    }
	    return new String(in);
	}

    public static void quietLog(boolean quiet, String msg) {
        // The message is suppressed only when quiet is true.
        if (! quiet) {
			Hotspot.hotspotLog(TAG,msg);
        }
    }

}
