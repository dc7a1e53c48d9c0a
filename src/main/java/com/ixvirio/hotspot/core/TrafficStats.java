package com.ixvirio.hotspot.core;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Per-interface byte counters read from two kernel files. The maps are static and refilled by each
 * constructor call, so the static getters see whatever the most recent instance loaded.
 */
public class TrafficStats {
	/** Debug/tag */
	public static final String TAG = "TrafficStats";

	/** Action for the periodic mobile stats poll. */
	public static final String DO_PERIODIC_MOBILE_STATS_POLL = "com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL";

	/** From Android Version */
	public final static String KEY_FROM_ANDROID_VERSION = "from-android-version";

	/** To Android Version */
	public final static String KEY_TO_ANDROID_VERSION = "to-android-version";

	/** Traffic stats from dev file setting. */
	public final static String KEY_TRAFFIC_STATS_OLD = "proc-net-dev";

	/** Traffic stats from qtaguid file setting. */
	public final static String KEY_TRAFFIC_STATS_NEW = "proc-net-xt-qtaguid";

	/** Stats polling file /proc/net/dev. */
	public final static String STATS_POLLING_FILE = "/proc/net/dev";

	/** Stats polling file /proc/net/xt_qtaguid/iface_stat_fmt. */
	public final static String STATS_IFACE_FILE = "/proc/net/xt_qtaguid/iface_stat_fmt";

	/** Wifi stats polling file /proc/net/wireless. */
	public final static String WIFI_IFACE_FILE = "/proc/net/wireless";

	/* List of known WiFi interface names. */
	public final static String[] WIFI_INTERFACES = new String[] { "wlan0", "eth0", "tiwlan0" };

	/**
	 * List of interfaces which need skipping over if they casually show up, so
	 * they don't pollute the logic...
	 */
	public final static String[] IGNORED_INTERFACES = new String[] { "lo", "sit0", "dummy0", "usb0", "usb1",
			"svnet0", "vip0", "ifb0", "ifb1", "ip6tnl0", "gre0", "tunl0", "ipddp0", "gannet0", "muxtest_net", "tun",
			"p2p0", "m.wlan0" };

	/* List of known mobile (WWAN) interface names. */
	public final static String[] MOBILE_INTERFACES = new String[] {
			"rmnet0",
			"pdp0",
			"rmnet_sdio0",
			"rmnet_usb0",
			"rmnet_usb1",
			"ccinet0",
			"ppp0",
			"vsnet0",
			"ccmni0",
			"qmi0",
			"lte0",
			"rmnet_data0",
			"rmnet_data1",
			"rmnet_data2",
			"rmnet_data3",
			"rmnet_data4",
			"rmnet_data5",
			"rmnet_data6",
			"rmnet_data7",
			"wimax0",
			"rmnet1",
			"rmnet2",
			"rmnet3",
			"cdma_rmnet0",
			"cdma_rmnet4",
	};

	/* Mobile interface list set at runtime; overrides MOBILE_INTERFACES when present. */
	public static String[] MOBILE_INTERFACES_DYNAMIC = null;

	/** Latest stats from both polling and backup implementations. */
	public static HashMap<String, Stats> latestStats;

	public static HashMap<String, Stats> latestBackupStats;

	/**
	 * All stats policies for version switching.
	 */
	public static HashMap<String, HashMap<String, Object>> allStatsPolicies = null;

	/** Latest mobile stats. */
	public Stats mobileStats;

	/** Latest wifi stats. */
	public Stats wifiStats;

	public static final Object constructLock = new Object();
	public static final Object loadLatestBackupInfoLock = new Object();
	public static final Object loadLatestInfoLock = new Object();

	/**
	 * Constructor gets the current stats in one go so subsequent queries
	 * reflect the same info.
	 */
	public TrafficStats() {
		// Loading and selection share one lock so an instance's mobile and wifi totals come from
		// the maps it just loaded. Both maps must be filled before the get calls, which read them.
		// Any exception leaves both totals null, and the byte getters then return 0.
		synchronized(constructLock) {
			try {
				latestStats = loadLatestInfo();
				latestBackupStats = loadLatestBackupInfo();
				mobileStats = getMobileStats();
				wifiStats = getWifiStats();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception while loading latest info: " + e);
				mobileStats = null;
				wifiStats = null;
			}
		}
	}

	/**
	 * Returns the dynamically configured mobile interface list, or the default
	 * list if none is configured.
	 * 
	 * @return String[]
	 */
	public static String[] getMobileInterfaces() {
		if (MOBILE_INTERFACES_DYNAMIC != null) {
			return MOBILE_INTERFACES_DYNAMIC;
		}
		return MOBILE_INTERFACES;
	}

	/** Gets the latest mobile stats. */
	public static TrafficStats.Stats getMobileStats() {

		try {
			// A null policy map or a non-Integer bound throws here and falls back to the old
			// method below.
			for (String key : allStatsPolicies.keySet()) {
				HashMap<String, Object> policy = allStatsPolicies.get(key);

				Integer fromAndroidVersion = (Integer) policy.get(KEY_FROM_ANDROID_VERSION);
				Integer toAndroidVersion = (Integer) policy.get(KEY_TO_ANDROID_VERSION);

				// Both bounds are required and inclusive. With overlapping ranges the first match
				// in HashMap iteration order wins, and that order is not predictable.
				if (fromAndroidVersion != null && toAndroidVersion != null && Build.VERSION.SDK_INT >= fromAndroidVersion
						&& Build.VERSION.SDK_INT <= toAndroidVersion) {
					return selectMobileStatsFrom(key);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getMobileStats (will try old method): " + e.toString());
		}

		return getOldMobileStats();
	}

	/** Gets latest mobile stats from backup implementation */
	public static TrafficStats.Stats getNewMobileStats() {
		long received = 0;
		long transmitted = 0;

		try {
			Hotspot.hotspotLog(TAG, Log.INFO, "Using Stats Mobile New");

			String[] ifaces = TrafficStats.getMobileInterfaces();

			// Sums every listed mobile interface that is present; an interface missing from the
			// backup map adds nothing. Any exception discards the partial sums and returns zeros.
			for (String iface : ifaces) {
				if (latestBackupStats.containsKey(iface)) {
					received = received + latestBackupStats.get(iface).received;
				}
				if (latestBackupStats.containsKey(iface)) {
					transmitted = transmitted + latestBackupStats.get(iface).transmitted;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting mobile stats the new way: " + e.toString());
			return new TrafficStats.Stats(0, 0);
		}

		return new TrafficStats.Stats(received, transmitted);
	}

	/** Gets the latest wifi stats from backup implementation. */
	public static TrafficStats.Stats getNewWifiStats() {
		try {
			Hotspot.hotspotLog(TAG, Log.INFO, "Using Stats Wifi New");

			// Not summed: the first interface in WIFI_INTERFACES order that is present wins, and
			// the map's own Stats object is returned.
			for (String iface : WIFI_INTERFACES) {
				Stats stats = latestBackupStats.get(iface);

				if (stats != null) {
					return stats;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting WiFi stats the new way: " + e.toString());
		}
		return new TrafficStats.Stats(0, 0);
	}
	
	
	
	/** Gets latest mobile stats the old way with /proc/net/dev file. */
	public static TrafficStats.Stats getOldMobileStats() {
		long received = 0;
		long transmitted = 0;

		try {
			Hotspot.hotspotLog(TAG, Log.INFO, "Using Stats Mobile Old");

			String[] ifaces = TrafficStats.getMobileInterfaces();

			for (String iface : ifaces) {
				Stats stats = latestStats.get(iface);

				if (stats != null) {
					if (stats.received != 0) {
						received = received + stats.received;
					}
					if (stats.transmitted != 0) {
						transmitted = transmitted + stats.transmitted;
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting mobile stats the old way: " + e.toString());
			return new TrafficStats.Stats(0, 0);
		}

		return new TrafficStats.Stats(received, transmitted);
	}

	/** Gets the latest wifi stats the old way with /proc/net/dev file. */
	public static TrafficStats.Stats getOldWifiStats() {
		try {
			Hotspot.hotspotLog(TAG, Log.INFO, "Using Stats Wifi Old");

			for (String iface : WIFI_INTERFACES) {
				Stats stats = latestStats.get(iface);

				if (stats != null) {
					return stats;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting WiFi stats the old way: " + e.toString());
		}

		return new TrafficStats.Stats(0, 0);
	}

	/** Returns interface name from wifi files. */
	public static String getWifiIfaceName() {
		ArrayList<String> fileLines = new ArrayList<String>();
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(WIFI_IFACE_FILE);
			br = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = br.readLine()) != null) {
				fileLines.add(line);
			}
		} catch (IOException e) {
			/* Use whatever lines were read. */
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					/* Ignore exception on close. */
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					/* Ignore exception on close. */
				}
			}
		}

		// Header lines carry no colon and are passed over. The first line with exactly one colon
		// gives the name before it, e.g. "wlan0: 0000 ..." yields "wlan0". Null when the file is
		// unreadable or has no such line.
		for (String line : fileLines) {
			StringTokenizer st = new StringTokenizer(line.trim(), ":");
			if (st.countTokens() == 2) {
				return st.nextToken().trim();
			}
		}

		return null;
	}

	/** Gets the latest wifi stats. */
	public static TrafficStats.Stats getWifiStats() {

		try {
			for (String key : allStatsPolicies.keySet()) {
				HashMap<String, Object> policy = allStatsPolicies.get(key);

				Integer fromAndroidVersion = (Integer) policy.get(KEY_FROM_ANDROID_VERSION);
				Integer toAndroidVersion = (Integer) policy.get(KEY_TO_ANDROID_VERSION);

				if (fromAndroidVersion != null && toAndroidVersion != null && Build.VERSION.SDK_INT >= fromAndroidVersion
						&& Build.VERSION.SDK_INT <= toAndroidVersion) {
					return selectWifiStatsFrom(key);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getWifiStats (will try old method): " + e.toString());
		}

		return getOldWifiStats();
	}
	/**
	 * Returns whether an interface should be ignored based on the
	 * {@link #IGNORED_INTERFACES} list.
	 * 
	 * @param iface
	 *            Interface to be checked
	 * @return Whether the interface should be ignored
	 */
	public static boolean ignoreInterface(String iface) {
		// Exact, case-sensitive match: "tun" does not cover "tun0".
		for (int i = 0; i < IGNORED_INTERFACES.length; i++) {
			if (IGNORED_INTERFACES[i].equals(iface)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is this a known Wifi interface?
	 * 
	 * @param iface
	 *            String
	 * @return boolean
	 */
	public static boolean isWifiInterface(final String iface) {
		int i = 0;
		// The fixed list is checked first so that a match avoids reading /proc/net/wireless.
		for (i = 0; i < WIFI_INTERFACES.length; i++) {
			if (WIFI_INTERFACES[i].equals(iface)) {
				return true;
			}
		}

		/* Check the wireless as last since there is I/O activity here to get
		 * the data. */
		String wifiName = getWifiIfaceName();
		if (wifiName != null) {
			return wifiName.equals(iface);
		}

		return false;
	}

	/**
	 * Gets the latest stats from traffic stats backup implementation
	 * 
	 * @return map of interface name to stats
	 */
	public static HashMap<String, Stats> loadLatestBackupInfo() {

		synchronized (loadLatestBackupInfoLock) {
			ArrayList<String> fileLines = new ArrayList<String>();
			FileInputStream fis = null;
			BufferedReader br = null;

			try {
				fis = new FileInputStream(STATS_IFACE_FILE);
				br = new BufferedReader(new InputStreamReader(fis));
				String line;
				while ((line = br.readLine()) != null) {
					fileLines.add(line);
				}

			} catch (IOException e) {

				Hotspot.hotspotLog(TAG, "Exception in loadLatestBackupInfo while reading command results: " + e);

			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						/* Ignore exception on close. */
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						/* Ignore exception on close. */
					}
				}
			}

			HashMap<String, Stats> routerInfo = new HashMap<String, Stats>();

			try {

				long rx = 0;
				long tx = 0;

				// The second token is taken as rx bytes and the fourth as tx bytes. A line whose
				// numbers do not parse, such as a header, is dropped. A line with fewer than five
				// tokens throws, which ends the loop; the map keeps the lines parsed before it.
				for (String line : fileLines) {
					StringTokenizer st = new StringTokenizer(line.trim(), " ");

					/* First token is iface name. */
					String iface = st.nextToken();

					/* filter out virtual, connection sharing interfaces. */
					if (ignoreInterface(iface)) {
						continue;
					}

					String rxs = st.nextToken();
					/* skip 1 token */
					st.nextToken();
					String txs = st.nextToken();
					/* skip 1 token */
					st.nextToken();

					try {
						rx = Long.valueOf(rxs);
						tx = Long.valueOf(txs);

						// Interfaces with zero in either direction are left out, so callers see
						// them as absent.
						if (rx > 0 && tx > 0) {
							routerInfo.put(iface, new Stats(rx, tx));
							Hotspot.hotspotLog(TAG, Log.INFO, "rx=" + rx + " tx=" + tx);
						}

					} catch (NumberFormatException e) {
						/* Silently drop invalid stats lines that are not
						 * well-formed */
					}

				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "oops");
				Hotspot.hotspotLogStackTrace(TAG, e);
			}

			return routerInfo;
		}
	}

	/** Gets info from /proc/net/dev file. */
	public static HashMap<String, Stats> loadLatestInfo() {

		synchronized (loadLatestInfoLock) {
			ArrayList<String> fileLines = new ArrayList<String>();
			FileInputStream fis = null;
			BufferedReader br = null;

			try {
				fis = new FileInputStream(STATS_POLLING_FILE);
				br = new BufferedReader(new InputStreamReader(fis));
				String line;
				while ((line = br.readLine()) != null) {
					fileLines.add(line);
				}
			} catch (IOException e) {

				Hotspot.hotspotLog(TAG, "Exception in loadLatestInfo while reading command results: " + e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						/* Ignore exception on close. */
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						/* Ignore exception on close. */
					}
				}
			}

			HashMap<String, Stats> routerInfo = new HashMap<String, Stats>();

			for (String line : fileLines) {
				long received = 0, transmitted = 0;

				StringTokenizer st = new StringTokenizer(line.trim(), ":");
				// Only lines with exactly one colon are interface rows. Headers have none, and a
				// name containing a colon gives three tokens and is skipped.
				if (st.countTokens() == 2) {

					// First token is iface name.
					String iface = st.nextToken().trim();

					/* filter out virtual, connection sharing interfaces. */
					if (ignoreInterface(iface)) {
						continue;
					}

					// Next is the rest
					String rest = st.nextToken().trim();

					// In /proc/net/dev, rx bytes is the first field and tx bytes the ninth, after
					// seven more rx counters. For "wlan0: 1000 10 0 0 0 0 0 0 2000 20 ..."
					// received is 1000 and transmitted 2000. A field that fails to parse stays 0.
					// A row too short for these scans throws out of this method.
					char[] restBuffer = rest.toCharArray();

					// Find rx bytes
					int pos = 0;
					while (restBuffer[pos] != ' ') {
						pos++;
					}
					try {
						received = Long.parseLong(new String(restBuffer, 0, pos));
					} catch (NumberFormatException e) {
						// ignore
					}

					// Skip ' ' chars
					while (restBuffer[pos] == ' ') {
						pos++;
					}

					// Skip next 7 space-separated numbers
					for (int k = 0; k < 7; k++) {
						// Find a space
						while (restBuffer[pos] != ' ') {
							pos++;
						}
						// Skip them
						while (restBuffer[pos] == ' ') {
							pos++;
						}
					}

					// Find next space (marks end of tx bytes)
					int endNumberPos = pos;
					while (restBuffer[endNumberPos] != ' ') {
						endNumberPos++;
					}
					try {
						transmitted = Long.parseLong(new String(restBuffer, pos, endNumberPos - pos));
					} catch (NumberFormatException e) {
						// ignore
					}

					// Unlike the backup reader, zero counters are kept.
					routerInfo.put(iface, new Stats(received, transmitted));
				}
			}

			return routerInfo;
		}
	}

	/** Select policy for mobile stats. */
	public static Stats selectMobileStatsFrom(String key) {
		Stats stats;
		// Unknown keys use the old /proc/net/dev method.
		switch (key) {
			case KEY_TRAFFIC_STATS_NEW:
				stats = getNewMobileStats();
				break;
			case KEY_TRAFFIC_STATS_OLD:
				stats = getOldMobileStats();
				break;
			default:
				stats = getOldMobileStats();
				break;
		}

		return stats;
	}

	/** Select policy for WiFi stats. */
	public static Stats selectWifiStatsFrom(String key) {
		Stats stats;
		switch (key) {
			case KEY_TRAFFIC_STATS_NEW:
				stats = getNewWifiStats();
				break;
			case KEY_TRAFFIC_STATS_OLD:
				stats = getOldWifiStats();
				break;
			default:
				stats = getOldWifiStats();
				break;
		}

		return stats;
	}

	/** Sets all stats policies. */
	public static void setAllStatsPolicies(HashMap<String, HashMap<String, Object>> allStatsPolicies) {
		TrafficStats.allStatsPolicies = allStatsPolicies;
	}

	/** Sets dynamic mobile interfaces. */
	public static void setMobileInterfaces(String interfaces) {
		if (interfaces != null) {
			// Entries are not trimmed, so "rmnet0, rmnet1" yields " rmnet1", which matches
			// nothing. An empty string gives one empty name and still replaces the default list.
			MOBILE_INTERFACES_DYNAMIC = interfaces.split(",");
		} else {
			MOBILE_INTERFACES_DYNAMIC = null;
		}
	}

	/** Tests Mobile Interfaces for Validation reporting */
	public static void testMobileInterfaces() {
		String[] ifaces = TrafficStats.getMobileInterfaces();
		long received = 0, transmitted = 0;
		boolean foundMatch = false;

		// Prefers each interface's /proc/net/dev counter and falls back to the backup map only
		// when that counter is zero. Reads the maps the last constructor call loaded.
		for (int i = 0; i < ifaces.length; i++) {
			String iface = ifaces[i];
			Stats stats = latestStats.get(iface);

			if (stats != null) {
				// Presence is judged by /proc/net/dev alone. Both validations can be counted in
				// one call.
				foundMatch = true;

				if (stats.received == 0) {
					if (latestBackupStats.containsKey(iface)) {
						received += latestBackupStats.get(iface).received;
					}
				} else {
					received += stats.received;
				}

				if (stats.transmitted != 0) {
					transmitted += stats.transmitted;
				} else if (latestBackupStats.containsKey(iface)) {
					transmitted += latestBackupStats.get(iface).transmitted;
				}
			}

		}

		if ((received == 0) && (transmitted == 0)) {
			/* Nothing being counted on any listed interface. */
			Hotspot.hotspotLog(TAG, "testMobileInterfaces(): Interfaces all return zeros!");
			Validation.perform(Validation.Id.MOBILE_INTERFACE_ALL_ZEROS, false);
		}
		if (!foundMatch) {
			Hotspot.hotspotLog(TAG, "testMobileInterfaces(): Interface from list all absent from file!");
			Validation.perform(Validation.Id.MOBILE_INTERFACE_NOT_PRESENT, false);
		}
	}

	/**
	 * Returns the number of bytes received on a mobile interface.
	 * 
	 * @return Number of bytes, 0 if unknown
	 */
	public long getMobileRxBytes() {
		// A negative count is treated as unknown and reported as 0.
		return (mobileStats != null && mobileStats.received >= 0) ? mobileStats.received : 0;
	}

	/**
	 * Returns the number of bytes transmitted on a mobile interface.
	 * 
	 * @return Number of bytes, 0 if unknown
	 */
	public long getMobileTxBytes() {
		return (mobileStats != null && mobileStats.transmitted >= 0) ? mobileStats.transmitted : 0;
	}

	/**
	 * Returns the number of bytes received on a WiFi interface.
	 * 
	 * @return Number of bytes, 0 if unknown
	 */
	public long getWifiRxBytes() {
		return (wifiStats != null && wifiStats.received >= 0) ? wifiStats.received : 0;
	}

	/**
	 * Returns the number of bytes transmitted on a WiFi interface.
	 * 
	 * @return Number of bytes, 0 if unknown
	 */
	public long getWifiTxBytes() {
		return (wifiStats != null && wifiStats.transmitted >= 0) ? wifiStats.transmitted : 0;
	}

	/** Received and transmitted byte counts for an interface. */
	private static class Stats {
		public long received;
		public long transmitted;

		public Stats(long received, long transmitted) {
			this.received = received;
			this.transmitted = transmitted;
		}

		/**
		 * A null source leaves both counts at zero.
		 */
		public Stats(Stats stats) {
			if (stats != null) {
				this.received = stats.received;
				this.transmitted = stats.transmitted;
			}
		}
	}

}
