/*
 * Holds one Wi-Fi network as its raw SSID bytes, a lowercase hex copy of those bytes, an optional
 * BSSID without colons, and an optional security flag where null means unknown. Static helpers
 * turn quoted or "0x" SSID text into bytes and hex. compareTo matches two instances on the fields
 * chosen by MODE_ bit flags. AddSecurity fills in an unknown flag from the configured networks.
 * Parcels carry only bssid, hex and secure, and the bytes are rebuilt from hex.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SSID implements Parcelable {
	public static final String DIGITS = "0123456789abcdef";
	public static final String TAG = "SSID";

	/**
	 * Bit flags that are combined with |; for example MODE_ALL is 1|2|4 = 7.
	 */
	public static int MODE_BSSID = 0x00000002;
	public static int MODE_SSID = 0x00000001;
	public static int MODE_SECURE = 0x00000004;

	public static int MODE_ALL = MODE_BSSID | MODE_SSID | MODE_SECURE;
	public static int MODE_SSID_BSSID = MODE_BSSID | MODE_SSID;
	public static int MODE_NETWORK = MODE_SSID | MODE_SECURE;

	public static final Parcelable.Creator<SSID> CREATOR = new Parcelable.Creator<SSID>() {
		public SSID createFromParcel(Parcel in) {
			return new SSID(in);
		}

		public SSID[] newArray(int size) {
			return new SSID[size];
		}
	};

	/**
	 * Must describe the same bytes as ssid, because comparisons use hex while display uses ssid.
	 */
	public String hex;
	public byte[] ssid;
	/*
	 * A network is identified by its ssid together with its security; the
	 * bssid is kept as well.
	 */
	public String bssid;
	public Boolean secure;

	public SSID(byte[] ssid) {
		this.ssid = ssid;
		this.hex = hexEncode(this.ssid);
		this.bssid = null;
	}

	/**
	 * Reads in the same order writeToParcel writes: bssid, hex, secure. The text "null" turns back
	 * into an unknown flag.
	 */
	public SSID(Parcel in) {
		String[] data = new String[3];
		in.readStringArray(data);
		this.bssid = data[0];
		this.hex = data[1];
		this.secure = (data[2] == null || data[2].equals("null")) ? null : Boolean.valueOf(data[2]);
		this.ssid = fromHex(this.hex);
	}

	public SSID(String hex) {
		this.hex = hex;
		this.ssid = fromHex(this.hex);
		bssid = null;
		secure = null;
	}

	public SSID(String hex, boolean security) {
		this.hex = hex;
		this.ssid = fromHex(this.hex);
		bssid = null;
		secure = new Boolean(security);
	}

	public SSID(String hex, String bssid) {
		this.hex = hex;
		this.ssid = fromHex(this.hex);
		this.bssid = bssid;
		this.secure = null;
	}

	public SSID(String hex, String bssid, boolean security) {
		this.hex = hex;
		this.ssid = fromHex(this.hex);
		this.bssid = bssid;
		this.secure = new Boolean(security);
	}

	/**
	 * The flag is set to false only when there is no SSID; otherwise it stays null until
	 * setSecurity or AddSecurity. A BSSID of "00:11:22:33:44:55" becomes "001122334455", and an
	 * all-zero BSSID is treated as absent.
	 */
	public SSID(WifiInfo info) {
		String s = info.getSSID();
		if (s == null) {
			s = "";
			secure = false;
		}
		this.ssid = decodeSsidString(s);
		this.hex = hexEncode(this.ssid);
		s = info.getBSSID();
		bssid = null;
		if (s != null) {
			s = s.replaceAll(":", "");
			if (!s.equals("000000000000")) {
				this.bssid = s;
			}
		}
	}

	public SSID(byte[] ssid, String hex) {
		this.ssid = ssid;
		this.hex = hex;
		bssid = null;
		secure = null;
	}

	/**
	 * Changes and returns the same object. It looks for the readable SSID among the configured
	 * networks' unquoted SSIDs. Any exception, or no match, leaves the network marked open.
	 */
	public static SSID AddSecurity(Context context, SSID ret) {
		/*
		 * do not update if the security is already known
		 */
		if (ret.secure() != null) {
			return ret;
		}
		if (ret.toString() == null) {
			ret.setSecurity(false);
			return ret;
		}
		if (ret.toString().length() == 0) {
			ret.setSecurity(false);
			return ret;
		}
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			final List<WifiConfiguration> netlist = wifiManager.getConfiguredNetworks();
			for (WifiConfiguration w : netlist) {
				if (ret.toString().equals(removeQuotes(w.SSID))) {
					final boolean s = getSecure(w);
					ret.setSecurity(s);
					return ret;
				}
			}
		} catch (Exception e) {
		}
		ret.setSecurity(false);
		return ret;
	}

	/**
	 * "\"Cafe\"" gives the bytes of Cafe; "0x4a" gives the single byte 74; "0x" alone gives no
	 * bytes; any other text gives its own bytes.
	 */
	public static byte[] decodeSsidString(String parameter) {
		int sdkVersion = Build.VERSION.SDK_INT;
		if (parameter.length() >= 2 && parameter.startsWith("\"") && parameter.endsWith("\"")) {
			return parameter.substring(1, parameter.length() - 1).getBytes();
		}
		if (parameter.length() >= 2 && parameter.startsWith("0x")) {
			parameter = parameter.substring(2);
			if (parameter.length() > 0) {
				return fromHex(parameter);
			}
			return "".getBytes();
		}
		return parameter.getBytes();
	}

	/**
	 * Expects an even number of hex digits. For "4a", c1 = 4<<4 = 64 and c2 = 10, so the byte is
	 * 74; "ff" gives 255, which is stored as -1.
	 */
	public static byte[] fromHex(String parameter) {
		if (parameter == null) {
			return new byte[0];
		}
		final int len = parameter.length();
		final byte[] b = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			final int c1 = Character.digit(parameter.charAt(i), 16) << 4;
			final int c2 = Character.digit(parameter.charAt(i + 1), 16);
			b[i / 2] = (byte) (c1 + c2);
		}
		return b;
	}

	/**
	 * Null text yields an empty SSID instead of throwing.
	 */
	public static SSID fromSsidString(String parameter) {
		if (parameter == null) {
			final byte[] ssid = "".getBytes();
			final String hex = "";
			return new SSID(ssid, hex);
		}
		final byte[] ssid = decodeSsidString(parameter);
		final String hex = hexEncode(ssid);
		return new SSID(ssid, hex);
	}

	/**
	 * A substring match on the capabilities text, so any mention of WEP, PSK or EAP counts as
	 * secure.
	 */
	public static boolean getSecure(ScanResult r) {
		if (r.capabilities.contains("WEP")) {
			return true;
		}
		if (r.capabilities.contains("PSK")) {
			return true;
		}
		if (r.capabilities.contains("EAP")) {
			return true;
		}
		return false;
	}

	public static boolean getSecure(WifiConfiguration w) {
		if (w.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return true;
		}
		if (w.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
			return true;
		}
		if (w.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return true;
		}
		/*
		 * WEP networks have a key in the first slot.
		 */
		if (w.wepKeys[0] != null) {
			return true;
		}
		return false;
	}

	/**
	 * The masks avoid sign extension: byte -1 gives high nibble (0xF0)>>4 = 15 and low nibble 15,
	 * so "ff"; byte 0x4A gives "4a".
	 */
	public static String hexEncode(byte[] buf) {
		String result = "";
		for (int i = 0; i < buf.length; i++) {
			final int lowNibble = buf[i] & 0xF;
			final int highNibble = (buf[i] & 0xF0) >> 4;
			result += DIGITS.charAt(highNibble);
			result += DIGITS.charAt(lowNibble);
		}
		return result;
	}

	public static final String removeQuotes(String parameter) {
		if (parameter == null) {
			return null;
		}
		if (parameter.length() >= 2 && parameter.startsWith("\"") && parameter.endsWith("\"")) {
			return parameter.substring(1, parameter.length() - 1);
		}
		return parameter;
	}

	/**
	 * Unlike hexEncode, this gives uppercase digits from each char's low 8 bits; for example "A"
	 * gives "41".
	 */
	public static String toHex(String input) {
		final StringBuilder output = new StringBuilder();
		for (char c : input.toCharArray()) {
			output.append(String.format("%02X", (int) c & 0xff));
		}
		return output.toString();
	}

	/**
	 * Every selected field must be non-null on both sides and equal. A mode with no bits set
	 * returns true. For example, MODE_SSID_BSSID with equal hex but one null bssid returns false.
	 */
	public boolean compareTo(SSID input, int mode) {
		if (input == null) {
			return false;
		}
		boolean isEqual = true;
		if ((mode & MODE_SSID) == MODE_SSID) {
			if (this.hex != null && input.hex != null) {
				if (this.hex.equals(input.hex)) {
					isEqual = true;
				} else {
					isEqual = false;
				}
			} else {
				isEqual = false;
			}
		}
		if (isEqual && (mode & MODE_BSSID) == MODE_BSSID) {
			if (this.bssid != null && input.bssid != null) {
				if (isEqual && this.bssid.equals(input.bssid)) {
					isEqual = true;
				} else {
					isEqual = false;
				}
			} else {
				isEqual = false;
			}
		}
		if (isEqual && (mode & MODE_SECURE) == MODE_SECURE) {
			if (this.secure != null && input.secure != null) {
				if (isEqual && this.secure.equals(input.secure)) {
					isEqual = true;
				} else {
					isEqual = false;
				}
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * This overloads equals(Object) rather than overriding it, so it only applies where the
	 * argument's static type is SSID.
	 */
	public boolean equals(SSID input) {
		if (this.hex == null) {
			return false;
		}
		if (input == null) {
			return false;
		}
		if (input.hex == null) {
			return false;
		}
		// The BSSID is never compared here, and security is compared only when both flags are
		// known.
		int compareMode = MODE_SSID;
		if (this.secure != null && input.secure != null) {
			compareMode = MODE_NETWORK;
		}
		return this.compareTo(input, compareMode);
	}

	/**
	 * A case-sensitive match on hex, so the argument must use lowercase digits.
	 */
	public boolean equals(String input) {
		return this.hex.equals(input);
	}

	/**
	 * For example "Cafe/001122334455[secure]"; each part is left out when it is unknown.
	 */
	public String fullString() {
		StringBuilder sb = new StringBuilder(new String(ssid));
		if (this.bssid != null) {
			sb.append("/");
			sb.append(this.bssid);
		}
		if (this.secure != null) {
			sb.append("[");
			sb.append(this.secure ? "secure" : "open");
			sb.append("]");
		}
		return sb.toString();
	}

	public String getBssid() {
		return bssid;
	}

	public byte[] getBytes() {
		return this.ssid;
	}

	public String getHexSsid() {
		return hex;
	}

	public String getReadableSsid() {
		return new String(this.ssid);
	}

	@Deprecated
	public String getString() {
		return hex;
	}

	/**
	 * A network with no SSID bytes, or with an all-zero BSSID, counts as invalid.
	 */
	public boolean isValid() {
		if (ssid.length == 0) {
			return false;
		}
		if (bssid != null && bssid.equals("000000000000")) {
			return false;
		}
		return true;
	}

	public int length() {
		return ssid.length;
	}

	public Boolean secure() {
		return secure;
	}

	public void setSecurity(boolean s) {
		secure = new Boolean(s);
	}

	public String toString() {
		return new String(this.ssid);
	}

	public void writeToParcel(Parcel out, int flags) {
		String[] data = new String[3];
		data[0] = this.bssid;
		data[1] = this.hex;
		// String.valueOf on a null Boolean writes "null", which the Parcel constructor reads back
		// as unknown.
		data[2] = String.valueOf(this.secure);
		out.writeStringArray(data);
	}
}
