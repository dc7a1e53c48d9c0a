/*
 * Tracks data usage per running app process and per network type (Wi-Fi or mobile), and raises
 * alerts as mobile usage nears a configured cap. The constructor detects the current network,
 * takes a baseline snapshot of OS traffic counters, subscribes three listeners to connectivity,
 * screen and shutdown events, seeds the cap tracker from stored mobile usage and schedules the
 * first poll. Each reading goes through process(), which feeds mobile deltas to the cap tracker,
 * rebuilds the per-process list and passes both to the stores. It also flushes stored records
 * whenever the hour changes. The listeners and process() share osCounters, currentNetworkType, the
 * wifiActive/mobileActive flags and the hourKey/lastDateString pair.
 */
package app.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;

import app.resources2.StringResIds;
import app.wifi.db.ClientHistoryStore;
import app.wifi.db.ProcessUsageStore;
import app.wifi.db.UsageByNetworkTypeHelper;
import app.events.EventCenter;
import app.receiver.EventListener;
import net.zallalio.MdsUtil;
import app.connection.telemetry.NetworkUtil;
import wifi.network.WifiUtil;
import app.config.ApplicationPrefs;
import app.config.UserPrefs;
import app.wlan.types.ConnectionStatus2;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UsageHelper
{
	/**
	 * Charges traffic seen since the last reading to the network that was current, then switches
	 * to the new network and rebaselines its interval counters to the same snapshot, so the next
	 * delta starts at the moment of the switch.
	 */
	private class ConnectivityListener extends EventListener
	{

		@Override
		public void onEvent(OMEvent event)
		{
			OMConnectivityEvent connectivityEvent = (OMConnectivityEvent)event;
			if (connectivityEvent != null)
			{
				ConnectionStatus2 status = connectivityEvent.type;
				String networkType = connectivityEvent.message;
				updateConnectionState(networkType, status);
				// Wi-Fi counts as online when CONNECTED or ONLINE, mobile only when ONLINE; other
				// events update the flags and do no accounting.
				boolean wifiOnline = isWifiOnline(networkType, status);
				boolean mobileOnline = isMobileOnline(networkType, status);
				if (wifiOnline || mobileOnline)
				{
					// Account the traffic of the previous network before switching to the new one
					osCounters.updateFromOs();
					// The old type picks the target here, not the flags that updateConnectionState
					// just changed; while it is still "" (nothing detected at construction)
					// neither branch runs.
					if (NetworkUtil.isWiFiType(currentNetworkType))
						process(osCounters, null);
					else
					if (NetworkUtil.isMobileType(currentNetworkType))
						process(null, osCounters);
					currentNetworkType = networkType;
					if (NetworkUtil.isWiFiType(currentNetworkType))
					{
						networkStore.intervalWifiCounter.setLastCounters(osCounters);
					} else
					if (NetworkUtil.isMobileType(currentNetworkType))
					{
						networkStore.intervalMdsCounter.setLastCounters(osCounters);
						// Only the mobile path rebaselines the cap counter, so the cap tracks
						// mobile traffic alone.
						capTracker.counter.setLastCounters(osCounters);
					}
				}
			}
		}

		private ConnectivityListener()
		{
		}
	}

	/**
	 * Screen off cancels any pending poll message (what 1); screen on takes an immediate reading
	 * and re-arms polling, which startPolling never schedules twice.
	 */
	private class ScreenListener extends EventListener
	{

		@Override
		public void onEvent(OMEvent event)
		{
			OMScreenEvent screenEvent = (OMScreenEvent)event;
			if (screenEvent != null)
				if (!screenEvent.screenOn)
				{
					if (pollHandler != null && pollHandler.hasMessages(1))
					{
						Logger2.info("OM.UsageHelper", new Object[] {
							"stop poll - Traffic stats"
						});
						pollHandler.removeMessages(1);
					}
				} else
				{
					updateTrafficStats();
					restartPolling(UsageHelper.this);
				}
		}

		private ScreenListener()
		{
		}
	}

	/**
	 * Flushes the current hour's process and network data under lastDateString, unless process()
	 * has not yet crossed an hour boundary and the value is still the "undefined" sentinel.
	 */
	private class ShutdownListener extends EventListener
	{

		@Override
		public void onEvent(OMEvent omevent)
		{
			OMShutdownEvent event = (OMShutdownEvent)omevent;
			Logger2.info("OM.UsageHelper", new Object[] {
				"write counters"
			});
			if (!lastDateString.equals("undefined"))
			{
				processStore.handleTimeBoundary(lastDateString, processes);
				networkStore.handleTimeBoundary(lastDateString);
			}
		}

		private ShutdownListener()
		{
		}
	}


	public static UsageHelper instance;
	public ArrayList<UsageRecord> processes;
	/**
	 * hourKey and lastDateString keep the "undefined" sentinel until the first process() call;
	 * billingStartDate keeps it until the first billing-date check there.
	 */
	public String lastDateString = "undefined";
	public String hourKey = "undefined";
	public String billingStartDate = "undefined";
	public boolean wifiActive = false;
	public boolean mobileActive = false;
	/**
	 * Message what 1 is the poll request that startPolling schedules and ScreenListener cancels.
	 */
	public Handler pollHandler = new PollHandler(this);
	public final Context context;
	public final ProcessUsageStore processStore;
	public final UsageByNetworkTypeHelper networkStore;
	public final ClientHistoryStore usageDatabase;
	public UsageCap capTracker;
	public String currentNetworkType;
	public String remoteProcessName;
	public TrafficCounters osCounters;
	public ConnectivityListener connectivityListener;
	public ScreenListener screenListener;
	public ShutdownListener shutdownListener;

	public UsageHelper(Context ctxt)
	{
		new ByTotalBytesComparator(this);
		context = ctxt;
		Resources resources = ctxt.getResources();
		String bite = resources.getString(StringResIds.bite);
		String kilobyte = resources.getString(StringResIds.kilobyte);
		String megabyte = resources.getString(StringResIds.megabyte);
		String gigabyte = resources.getString(StringResIds.gigabyte);
		String terabyte = resources.getString(StringResIds.terabyte);
		processStore = ProcessUsageStore.getInstance(ctxt);
		networkStore = UsageByNetworkTypeHelper.getInstance(ctxt);
		usageDatabase = ClientHistoryStore.getInstance(ctxt);
		capTracker = new UsageCap(ctxt);
		resources = context.getResources();
		bite = resources.getString(StringResIds.bite);
		kilobyte = resources.getString(StringResIds.kilobyte);
		megabyte = resources.getString(StringResIds.megabyte);
		gigabyte = resources.getString(StringResIds.gigabyte);
		terabyte = resources.getString(StringResIds.terabyte);
		String petabyte = resources.getString(StringResIds.petabyte);
		String exabyte = resources.getString(StringResIds.exabyte);
		String zetabyte = resources.getString(StringResIds.zetabyte);
		double mockrates1[] = {
			0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D
		};
		double mockrates2[][] = {
			mockrates1, mockrates1
		};
		double mockrates4[][] = {
			mockrates1, mockrates1
		};
		double mockrates6[][] = {
			mockrates1, mockrates1
		};
		new ArrayList<>();
		new ArrayList<>();
		currentNetworkType = "";
		try
		{
			// Wi-Fi wins if both report connected; on an exception the type stays "" and the flags
			// stay false.
			boolean isWifi = WifiUtil.getsInstance(ctxt).isConnected();
			boolean isMds = MdsUtil.isMdsConnected(context);
			if (isWifi)
			{
				currentNetworkType = "wifi";
				updateConnectionState(currentNetworkType, ConnectionStatus2.ONLINE);
			} else
			if (isMds)
			{
				currentNetworkType = "mobile";
				updateConnectionState(currentNetworkType, ConnectionStatus2.ONLINE);
			}
		}
		catch (Exception e)
		{
			Logger2.error("OM.UsageHelper", e.getMessage());
		}
		remoteProcessName = (new StringBuilder()).append(context.getPackageName()).append(":remote").toString();
		osCounters = new TrafficCounters();
		// Baseline snapshot taken before the listeners subscribe, so the first connectivity event
		// has a starting point for its delta.
		osCounters.updateFromOs();
		connectivityListener = new ConnectivityListener();
		screenListener = new ScreenListener();
		shutdownListener = new ShutdownListener();
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
		EventCenter.getInstance().subscribe(OMScreenEvent.class, screenListener);
		EventCenter.getInstance().subscribe(OMShutdownEvent.class, shutdownListener);
		boolean mdsWarnEnabled = UserPrefs.getInstance(ctxt).isMdsUsageWarningEnabled();
		float capGb = 4F;
		try
		{
			// The limit may be stored as a float or an int; on a ClassCastException the int form
			// is tried, and if that also fails the default 4 is kept.
			capGb = UserPrefs.prefs.getFloat("mds_usage_limit", 4F);
		}
		catch (ClassCastException cce)
		{
			Logger2.error("OM.UserPref", cce.getMessage());
			try
			{
				capGb = UserPrefs.prefs.getInt("mds_usage_limit", 4);
			}
			catch (Exception e)
			{
				Logger2.error("OM.UserPref", e.getMessage());
			}
		}
		// The unit defaults to 0x40000000 = 1073741824 bytes, so the default cap is 4 × 1073741824
		// = 4294967296 bytes; a limit of 2.5 gives 2684354560, and the cast drops any fractional
		// byte.
		long capBytes = (long)(capGb * UserPrefs.prefs.getLong("mds_usage_unit", 0x40000000L));
		int billingStartDate = UserPrefs.prefs.getInt("usage_start_date", 1);
		setMdsCapParams(mdsWarnEnabled, capBytes, billingStartDate, false);
		startPolling();
	}

	public static void restartPolling(UsageHelper usagehelper)
	{
		usagehelper.startPolling();
	}

	/**
	 * Queues one poll message 60000 ms ahead, but only when none is already pending.
	 */
	public final void startPolling()
	{
		Logger2.info("OM.UsageHelper", new Object[] {
			"polling - Traffic stats"
		});
		if (pollHandler != null && !pollHandler.hasMessages(1))
			pollHandler.sendEmptyMessageDelayed(1, 60000L);
	}

	public final boolean isMobileOnline(String networktype, ConnectionStatus2 status)
	{
		boolean connected = false;
		if (NetworkUtil.isMobileType(networktype) && status == ConnectionStatus2.ONLINE)
			connected = true;
		return connected;
	}

	public final boolean isWifiOnline(String networktype, ConnectionStatus2 status)
	{
		boolean connected = false;
		if (NetworkUtil.isWiFiType(networktype) && (status == ConnectionStatus2.CONNECTED || status == ConnectionStatus2.ONLINE))
			connected = true;
		return connected;
	}

	/**
	 * A status other than CONNECTED or ONLINE clears both flags, whichever network the event
	 * names. A connected Wi-Fi type sets Wi-Fi and clears mobile, and a mobile type does the
	 * reverse. A connected type that is neither returns early and leaves both flags unchanged.
	 */
	public final void updateConnectionState(String networkType, ConnectionStatus2 status)
	{
		if (status != ConnectionStatus2.CONNECTED && status != ConnectionStatus2.ONLINE)
		{
			wifiActive = false;
		} else
		{
			if (NetworkUtil.isWiFiType(networkType))
			{
				wifiActive = true;
			} else
			{
				if (NetworkUtil.isMobileType(networkType))
				{
					mobileActive = true;
					wifiActive = false;
				}
				return;
			}
		}
		mobileActive = false;
	}

	/**
	 * Wi-Fi takes precedence when both flags are set; with neither set the counters are refreshed
	 * but process() is not called.
	 */
	public void updateTrafficStats()
	{
		osCounters.updateFromOs();
		if (wifiActive)
			process(osCounters, null);
		else
		if (mobileActive)
			process(null, osCounters);
	}

	public void process(TrafficCounters wifiCounters, TrafficCounters mdsCounters)
	{
		if (mdsCounters != null)
		{
			capTracker.counter.updateCounters(mdsCounters);
			long intvl_bytes = capTracker.counter.getTotalBytes();
			Logger2.verbose("OM.UsageCap", (new StringBuilder()).append("running total ").append(Long.toString(intvl_bytes)).toString());
			// When the billing period rolls over, this same field is passed back to
			// setMdsCapParams as its enabled argument; the capBytes > 0 check avoids dividing by
			// zero.
			if (capTracker.warned)
			{
				long capBytes = capTracker.capBytes;
				if (capBytes > 0L)
				{
					// Integer division truncates: 3221225472 bytes used of a 4294967296 cap gives
					// 322122547200 / 4294967296 = 75.
					int percentUsed = (int)((intvl_bytes * 100L) / capBytes);
					for (int i = 0; i < capTracker.thresholds.length; i++)
					{
						// Because each firing also silences every later threshold, one pass sends
						// at most one broadcast. With thresholds of 50, 75 and 90 and usage
						// jumping to 95%, only 50 broadcasts. The extra carries the threshold
						// percent, while the log shows the actual percent.
						if (!capTracker.thresholds[i].warned && percentUsed >= capTracker.thresholds[i].percent)
						{
							capTracker.thresholds[i].setWarned(true);
							// Mark this and every following threshold as warned
							for (int j = i; j < capTracker.thresholds.length; j++)
							{
								capTracker.thresholds[j].setWarned(true);
							}
							Intent intent = new Intent();
							intent.setAction("com.iPass.OpenMobile.Usage.Alert");
							intent.putExtra("threshold", capTracker.thresholds[i].percent);
							LocalBroadcastManager.getInstance(capTracker.context).sendBroadcast(intent);
							Logger2.info("OM.UsageCap", new Object[] {
								String.format("sending intent %s %d%%", new Object[] {
									"com.iPass.OpenMobile.Usage.Alert", Integer.valueOf(percentUsed)
								})
							});
						}
					}
				}
			}
		}
		ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
		List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
		ArrayList<UsageRecord> currentInfos = new ArrayList<>();
		if (appList != null)
		{
			for (ActivityManager.RunningAppProcessInfo process : appList)
			{
				// Skips this app's own ":remote" process. TrafficStats uid counters are totals
				// since boot and are per uid, so processes sharing a uid report the same bytes;
				// the > 0 test also drops unsupported (-1) values.
				if (process != null && !StringUtils.isNullOrEmpty(process.processName) && !process.processName.equals(remoteProcessName))
				{
					long txBytes = TrafficStats.getUidTxBytes(process.uid);
					long rxBytes = TrafficStats.getUidRxBytes(process.uid);
					if (txBytes > 0L || rxBytes > 0L)
					{
						ApplicationInfo applicationInfo = null;
						// Fallback name when there is no labelled package: for
						// "com.example.app:service" the last '.' is at 11 and ':' at 15, giving
						// substring(12, 15) = "app". If the ':' comes before the last '.', the
						// full process name is used.
						int indexOfPeriod = process.processName.lastIndexOf('.');
						if (indexOfPeriod == -1)
							indexOfPeriod = 0;
						else
							indexOfPeriod++;
						int lastSeparatorIndex1 = process.processName.lastIndexOf(':');
						if (lastSeparatorIndex1 == -1)
							lastSeparatorIndex1 = process.processName.length();
						try
						{
							// Flag 128 is GET_META_DATA; a process name with a ":suffix" is not a
							// package name, so it lands in the catch and uses the fallback. A
							// labelRes of 0 also forces the fallback.
							applicationInfo = context.getPackageManager().getApplicationInfo(process.processName, 128);
							if (applicationInfo.labelRes == 0)
								applicationInfo = null;
						}
						catch (PackageManager.NameNotFoundException e)
						{
							Logger2.verbose("OM.UsageHelper", (new StringBuilder()).append("Exception: ").append(e.getMessage()).toString());
						}
						String pkgName;
						if (applicationInfo == null)
						{
							if (lastSeparatorIndex1 > indexOfPeriod)
								pkgName = process.processName.substring(indexOfPeriod, lastSeparatorIndex1);
							else
								pkgName = process.processName;
						} else
						{
							pkgName = applicationInfo.loadLabel(context.getPackageManager()).toString();
						}
						String procName = process.processName;
						int procId = process.pid;
						currentInfos.add(new UsageRecord("now", pkgName, procName, procId, txBytes, rxBytes));
					}
				}
			}
		}
		// The list is replaced on every call, and the shutdown flush reads whatever list is
		// current.
		processes = currentInfos;
		processStore.updateCounters(processes);
		networkStore.updateCounters(wifiCounters, mdsCounters);
		String datestring = DateUtil.getCurrentDateString();
		Calendar cal = Calendar.getInstance();
		// Calendar fields 1, 2, 5 and 11 are year, zero-based month, day of month and 24-hour
		// hour, so March at 9 o'clock yields "-03-" and a trailing "09"; the key changes once per
		// hour.
		String hkey = String.format("%d-%02d-%02d %02d", new Object[] {
			Integer.valueOf(cal.get(1)), Integer.valueOf(cal.get(2) + 1), Integer.valueOf(cal.get(5)), Integer.valueOf(cal.get(11))
		});
		if (!hourKey.equals(hkey))
		{
			Logger2.info("OM.UsageHelper", new Object[] {
				"writing usage records to DB"
			});
			// lastDateString still holds the previous hour's date here, so the closing hour is
			// filed under its own day before both keys advance.
			if (!hourKey.equals("undefined"))
			{
				processStore.handleTimeBoundary(lastDateString, processes);
				networkStore.handleTimeBoundary(lastDateString);
			}
			lastDateString = datestring;
			hourKey = hkey;
			// On the first pass billingStartDate is "undefined", so the cap is reseeded without
			// clearing thresholds; later, a new billing period forces the threshold flags to
			// reset.
			if (!billingStartDate.equals(DateUtil.getStartBillingDateString(capTracker.startDate)))
			{
				setMdsCapParams(capTracker.warned, capTracker.capBytes, capTracker.startDate, !billingStartDate.equals("undefined"));
				billingStartDate = DateUtil.getStartBillingDateString(capTracker.startDate);
			}
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
			long lastMaintenanceTs = prefs.preferences.getLong("last_db_maintenance_ts", 0L);
			// When no timestamp is stored, the current time is only recorded, so maintenance first
			// runs more than 86400000 ms (24 hours) later rather than immediately.
			if (lastMaintenanceTs == 0L)
				prefs.setLastDbMaintenanceTs();
			// Run database maintenance at most once a day
			if (lastMaintenanceTs > 0L && System.currentTimeMillis() - lastMaintenanceTs > 0x5265c00L)
			{
				DbMaintenanceTask maintenanceTask = new DbMaintenanceTask(this, prefs);
				new NamedThread(maintenanceTask, "OM.UsageHelper.DbMaintenance").start();
			}
		}
	}

	/**
	 * Seeds the cap tracker with the MDS total stored from the billing start date through today,
	 * so the percentages include usage from earlier in the period. If the store returns null
	 * nothing changes, and forceReset is ignored too; otherwise forceReset clears every
	 * threshold's warned flag.
	 */
	public void setMdsCapParams(boolean enabled, long capBytes, int startDate, boolean forceReset)
	{
		Logger2.info("OM.UsageHelper", new Object[] {
			"setMdsCapParams"
		});
		String startDateString = DateUtil.getStartBillingDateString(startDate);
		String endDateString = DateUtil.getCurrentDateString();
		TrafficCounters counters = networkStore.getNetworkUsage(startDateString, endDateString, "MDS");
		if (counters != null)
		{
			capTracker.setParameters(enabled, capBytes, counters.getTotalBytes(), startDate);
			if (forceReset)
			{
				for (int i = 0; i < capTracker.thresholds.length; i++)
				{
					capTracker.thresholds[i].setWarned(false);
				}

			}
		}
	}
}
