/*
 * Chooses which Wi-Fi network to auto-connect to each time a scan list arrives, and keeps a
 * per-SSID history that drives that choice. onUpdateScanList feeds the scan into NetworkHistory,
 * which updates dwell times and expires or unsuspends entries. getAutoConnectableNetwork then
 * filters each network through the history, the profile thresholds and the directory settings,
 * ranks the survivors and keeps the best through isCandidate. autoconnect hands that winner to
 * SMCConnectionManager. Connection events from EventCenter promote, demote, suspend or disable an
 * SSID's rank, and cellular changes flag low-QoE suspensions for lifting at the next scan.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.PowerManager;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCQoEParams;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.osplugin.activity.ActivityDetection;

import app.resources2.DimenIds;
import app.provision.AuthorizationManager;
import app.provision.ProvisionManager;
import app.device.state.NaiUtils;
import app.device.state.ActivityDetectionUtil;
import app.device.state.StringUtils;
import app.connection.ConnectionManager;
import app.connection.telemetry.NetworkUtil;
import wifi.network.WiFiNetwork;
import app.config.Config;
import app.config.UserPrefs;
import app.config.ApplicationPrefs;
import app.events.EventCenter;
import app.wlan.types.ConnectionTrigger;
import app.receiver.EventBus;
import app.receiver.EventListener;
import themis.QoeMetrics;
import logging.connection.ConnectionLogger;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SMCNetworkSelector
{
	public static String TAG = "OM.SMCNetworkSelector";

	public Context mContext;
	public NetworkHistory mNetHistory;
	public SMCConnectionManager mSMCConnectionManager;
	/**
	 * Gate read only by autoconnect; while false, scans are still recorded and networks still
	 * ranked, but no connection is started.
	 */
	public boolean mProceedAutoconnect;
	/**
	 * Replaced on every onUpdateScanList and may be null, in which case resource defaults are used
	 * for the blacklist period and QoE marking is skipped.
	 */
	public ISMCPreferenceProfile mPreferenceProfile;

	public SMCNetworkProcessor.ScreenTracker mScreenTracker;
	/**
	 * Recomputed only when the screen turns on, and read here only by toString.
	 */
	public boolean mScreenOnForcedAutoConnect;
	public long mLastScanTs; // last scan completion timestamp
	/**
	 * Milliseconds, converted from a resource value in seconds.
	 */
	public long mMaxInterScanInterval;
	/**
	 * Read by NetworkHistory.isAutoConnectable to allow networks that need a username and
	 * password; refreshed by the constructor, onAccountChange and a successful provision callback.
	 */
	public boolean mCredAvailable;

	public RecordConnectionReceiver mRecordConnectionReceiver;
	public ConnectivityChangeReceiver mConnectivityChangeReceiver;

	/**
	 * Last mobile network type seen, reset to 0 when there is no active network, so a later mobile
	 * network of a new type counts as a change.
	 */
	public int mCurrentCellularNetwork;
	/**
	 * Set by the connectivity receiver and consumed exactly once by the next onUpdateScanList,
	 * which clears it.
	 */
	public boolean mIsCellularNetworkChanged;

	public SMCNetworkSelector(Context context, 
			   				  SMCConnectionManager connection_mgr,
			   				  SMCNetworkProcessor.ScreenTracker screenTracker) 
	{
		mContext = context;

		// Interval resources are in seconds and become milliseconds (30 becomes 30000), while the
		// signal level is used as is.
		int relocation_interval = mContext.getResources().getInteger(DimenIds.relocation_interval) * 1000;
		int min_ac_signal_level = mContext.getResources().getInteger(DimenIds.min_ac_signal_level);
		int min_ac_dwell_duration = mContext.getResources().getInteger(DimenIds.min_ac_dwell) * 1000;

		mProceedAutoconnect = true;
		mSMCConnectionManager = connection_mgr;
		mScreenTracker = screenTracker;
		mMaxInterScanInterval = 
			mContext.getResources().getInteger(DimenIds.max_interscan_interval) * 1000;
		mIsCellularNetworkChanged = false;

		mRecordConnectionReceiver = new RecordConnectionReceiver();
		mConnectivityChangeReceiver = new ConnectivityChangeReceiver();

		mNetHistory = new NetworkHistory(relocation_interval, min_ac_signal_level, min_ac_dwell_duration);
		// Starting from construction time makes the screen-on check below measure elapsed time
		// from now rather than from the epoch.
		mLastScanTs = System.currentTimeMillis(); // always in the past

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Screen state is sampled once here; after that it is updated only by outside calls to
		// onScreenStateChanged.
		if (pm != null)
			onScreenStateChanged(pm.isScreenOn());

		EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, mRecordConnectionReceiver);
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);

		// Runs before credentials are read below, so any password cleared here is already gone
		// when mCredAvailable is computed.
		clearCredAvailabilityIfDisabledInProfile();

		mCredAvailable = NaiUtils.areCredentialsSet(mContext);
		ConnectionLogger.info(TAG, "cred available=", mCredAvailable);

		// mProvisionCbHandler is initialized at its declaration, which Java runs before this
		// constructor body, so it is non-null here.
		mProvisionCbHandler.register();

		ConnectionLogger.info(TAG, "AutoConnect initialized");
		printAutoConnectStatus();
	}

	public void onScreenStateChanged(boolean screenOn) {
		mScreenTracker.onScreenStateChanged(screenOn);

		if (!screenOn)
			return;

		// For example, with a 60000 ms maximum and the last scan completing 90000 ms ago,
		// auto-connect is forced; after 30000 ms it is not.
		mScreenOnForcedAutoConnect = 
			(System.currentTimeMillis() - mLastScanTs) > mMaxInterScanInterval;

		ConnectionLogger.info(TAG, "ScreenOnForcedAutoConnect: ",
				  (mScreenOnForcedAutoConnect ? "enabled" : "disabled"));
	}

	/**
	 * Undoes the constructor's subscriptions and provision registration; the network history is
	 * kept.
	 */
	public void onSuspendState()
	{
		EventCenter.getInstance().unsubscribe(mRecordConnectionReceiver);
		EventCenter.getInstance().unsubscribe(mConnectivityChangeReceiver);

		mProvisionCbHandler.unregister();

		ConnectionLogger.info(TAG, "AutoConnect uninitialized");
		printAutoConnectStatus();
	}

	public void onAccountChange()
	{
		mCredAvailable = NaiUtils.areCredentialsSet(mContext);
	}

	public void onWifiStateEnabled()
	{
		// Drops all dwell and rank state, so every SSID restarts at rank 3 and must dwell again
		// before it qualifies.
		mNetHistory.flush();
	}

	/**
	 * Only flips the flag; the log line appears only when auto-connect is enabled in Config.
	 */
	public void pauseAutoConnect()
	{
		if (Config.getInstance(mContext).isAutoConnect())
			ConnectionLogger.info(TAG, "AutoConnect Paused.");

		mProceedAutoconnect = false;
	}
	
	public void resumeAutoConnect()
	{
		if (Config.getInstance(mContext).isAutoConnect())
			ConnectionLogger.info(TAG, "AutoConnect Resumed.");

		mProceedAutoconnect = true;
	}

	// autoconnect can only be initiated from here.
	public int onUpdateScanList(List<WiFiNetwork> wifiNetworks, ISMCPreferenceProfile preferenceProfile, boolean skipDwellCheck)
	{
		WiFiNetwork net = null;

		// Locking on this serializes with updateCurrentNetworkStatus, so the cellular-change flag
		// is read and cleared without losing a change that arrives in between.
		synchronized(this)
		{
			mPreferenceProfile = preferenceProfile;
			// Suspension length in milliseconds; a non-null profile overrides it with its own
			// blacklist period, also given in seconds.
			long min_interval = mContext.getResources().getInteger(DimenIds.autoconnect_user_suspend_interval) * 1000;
			if(mPreferenceProfile != null)
			{
				min_interval = mPreferenceProfile.getBlackListPeriod() * 1000;

				if(mPreferenceProfile.getIsMotionTrackingEnabled())
				{
					boolean isMoving = ActivityDetectionUtil.isMoving;
				}
			}

			// History is updated before selection so dwell and suspension state reflect this scan.
			mNetHistory.onScanResultAvailable(wifiNetworks, min_interval, mIsCellularNetworkChanged);
			mIsCellularNetworkChanged = false;

			net = getAutoConnectableNetwork(wifiNetworks,skipDwellCheck);

			// Returns 0 when no network qualifies and -1 once autoconnect was called, even if
			// autoconnect then stopped because it was paused or authorization was rejected.
			if (net == null)
			{
				mLastScanTs = System.currentTimeMillis();
				return 0;
			}

			autoconnect(net, ConnectionTrigger.AUTO_CONN);

		}

		// The scan timestamp is set on both paths, so the screen-on check measures from the latest
		// scan.
		mLastScanTs = System.currentTimeMillis();
		return -1;
	}

	/**
	 * Called only for OS-sourced mobile connectivity events; a null active network is reported as
	 * a change every time.
	 */
	private void updateCurrentNetworkStatus() {
		synchronized(this) {
			SMCNetwork network = mSMCConnectionManager.getActiveNetwork();
			if (network == null) {
				mIsCellularNetworkChanged = true;
				mCurrentCellularNetwork = 0;
				ConnectionLogger.info(TAG, "Received cellular connectivity change to nothing, will unsuspend the low QoE networks");
			}
			else if (network instanceof SMCMobileNetwork &&
					 mCurrentCellularNetwork != ((SMCMobileNetwork)network).getMdsNetworkType()) {
				mIsCellularNetworkChanged = true;
				mCurrentCellularNetwork = ((SMCMobileNetwork)network).getMdsNetworkType();
				ConnectionLogger.info(TAG, "Received cellular connectivity change to " + mCurrentCellularNetwork + ", will unsuspend the low QoE networks");
			}
		}
	}

	@Override
	public String toString()
	{
		return mNetHistory.toString() + String.format("mScreenOnForcedAutoConnect=%s\n", mScreenOnForcedAutoConnect);
	}

	/**
	 * Stops without connecting when paused or when authorization is in the Rejected state;
	 * otherwise the final environment check and connection belong to SMCConnectionManager.
	 */
	private void autoconnect(WiFiNetwork net, ConnectionTrigger trig)
	{
		if (!mProceedAutoconnect) {
			ConnectionLogger.debug(TAG, "not AutoConnecting (paused)");
			return;
		}
		
		// Lazily creates the shared AuthorizationManager on first use.
		if (AuthorizationManager.instance == null)
			AuthorizationManager.instance = new AuthorizationManager(mContext);

		if(AuthorizationManager.instance.authState == AuthorizationManager.AuthState.Rejected) {
			ConnectionLogger.debug(TAG, "authorization failed, not AutoConnecting");
			return;
		}
		
		ConnectionLogger.info(TAG, String.format("initiating AutoConnect to %s rank=%d", 
				 					net, net.priority));
		
		// Marks the network for managed QoE only when the current profile asks for a Wi-Fi QoE
		// check.
		if(mPreferenceProfile!=null && mPreferenceProfile.getIsQoECheckWiFi()) {
			net.managedQoE = true;
		}
		
		mSMCConnectionManager.checkEnvironmentAndProceedConnection(trig, net); 
	}

	/**
	 * Filters in a fixed order: networks that fail the identification check get failureReason 100,
	 * history failures get 11, threshold failures set their own reason, moving devices get 5 and
	 * directory-disabled networks get 12. Each survivor is ranked and compared with the current
	 * winner. Returns null for a null list or when nothing passes.
	 */
	private WiFiNetwork getAutoConnectableNetwork(List<WiFiNetwork> wifiNetworks, boolean skipDwellCheck)
	{
		WiFiNetwork winner = null;
		// Filled by isAutoConnectable and logged only when no winner is found.
		StringBuffer trace = new StringBuffer();
		// set once activity detection has been started for an identified network
		boolean detectionStarted = false;

		WiFiNetwork network;

		if (wifiNetworks != null)
		{
			for (WiFiNetwork wifiNet : wifiNetworks)
			{
				network = wifiNet;
				if (!network.isIpassIdentifiedNetwork()) 
				{
					network.failureReason = 100;
					continue;
				}

				if (ActivityDetection.instance == null)
					ActivityDetection.instance = new ActivityDetection(mContext);

				// Detection is started for each identified network, and the moving flag is reset
				// only when startDetection returns true.
				if(ActivityDetection.instance.startDetection())
					ActivityDetectionUtil.isMoving = false;

				if (mNetHistory.isAutoConnectable(network, skipDwellCheck, trace)) {
					// The resource signal level is used only when no preference profile manager
					// exists; otherwise the active profile's thresholds apply.
					if(checkNetworkWRTPreferenceThreshold(network, mContext.getResources().getInteger(DimenIds.min_ac_signal_level)))
					{
						if(ActivityDetectionUtil.isMoving && !network.themisKnownFlag) {
							ConnectionLogger.info(TAG, "Device is moving but network is not moving with device");
							network.failureReason = 5;
						}
						else if(isDirAutoConnectEnabled(network)) {
							// Copies the history rank into priority before isCandidate, which
							// compares networks by priority first.
							mNetHistory.rankNetwork(network);

							// Locate a network that's ranked the best
							if (isCandidate(network, winner))
								winner = network;
						}
						else {
							network.failureReason = 12;
						}
					}
				} else {
					network.failureReason = 11;
				}

				// Set for every identified network whatever its outcome, so detection is stopped
				// only when the list held no identified network.
				detectionStarted = true;
			}
		}

		if (winner == null)
			if (!StringUtils.isNullOrEmpty(trace.toString())) 
				ConnectionLogger.info(TAG, String.format("AutoConnect status :%s", trace.toString()));

		if (!detectionStarted)
			ActivityDetectionUtil.stopDetection(mContext);

		return winner;
	}

	/* Returns true if net1 is a better AutoConnect candidate than net2:
	 * rank first, then the Themis status, the predicted success,
	 * the record order and the signal level.
	 */
	private boolean isCandidate(WiFiNetwork net1, WiFiNetwork net2) {

		if (net1 == null) {
			ConnectionLogger.debug(TAG, "the network to be compared is null");
			return false;
		}

		// Rank 1 (suspended) and rank 0 (disabled) networks are never chosen, even when there is
		// no current winner.
		if (net1.priority <= 1)
			return false;

		if (net2 == null)
			return true;

		if (net1.priority > net2.priority)
			return true;

		if (net1.priority != net2.priority)
			return false;

		// With equal priority, themisStatus 50 beats any other status; for example, net1 at 50 and
		// net2 at 1 falls through to the final line and returns true.
		if (net1.themisStatus != 50 &&
		    net2.themisStatus != 50) {
			if (net1.themisStatus == 1 &&
			    net2.themisStatus == 1) {
				return compareNetworksForBestPredSuccess(net1, net2);
			}
			
			// Lower record priority wins and a tie goes to the stronger signal; a full tie returns
			// false, so the earlier network stays the winner.
			if (net1.currentRecord.priority == net2.currentRecord.priority)
				return net1.signalLevel > net2.signalLevel;

			return net1.currentRecord.priority < net2.currentRecord.priority;
		}

		if (net1.themisStatus == 50 &&
		    net2.themisStatus == 50) {
			return compareNetworksForBestPredSuccess(net1, net2);
		}

		return (net1.themisStatus == 50);
	}

	/**
	 * A null network is treated as having no directory setting.
	 */
	private boolean isDirAutoConnectDefined(WiFiNetwork network) {
		if (network != null)
			return Config.getInstance(mContext).isDirAutoConnectDefined(network);
		return false;
	}

	/**
	 * Networks without a directory auto-connect setting count as enabled.
	 */
	private boolean isDirAutoConnectEnabled(WiFiNetwork network) {
		if (isDirAutoConnectDefined(network) == false)
			return true;
		return Config.getInstance(mContext).isAutoConnectEnabledinDir(network.getDirID());
	}

	/**
	 * With an active profile, checks the RSSI threshold, then minimum ranking against the best
	 * predicted success, then historic QoE when enabled. A manager with no active profile passes
	 * everything, no manager falls back to min_ac_signal_level, and an SMCException fails the
	 * network.
	 */
	private boolean checkNetworkWRTPreferenceThreshold(WiFiNetwork net, int min_ac_signal_level) {
		try {
			ISMCPreferenceProfileManager preferenceProfileMgr = SolleVel.getSMCPreferenceProfileManager();
			if (preferenceProfileMgr != null) {
				ISMCPreferenceProfile activeProfile = preferenceProfileMgr.getActive();
				if (activeProfile != null) {
					if (net.signalLevel < activeProfile.getDefaultConnectRSSIThreshold()) {
						ConnectionLogger.info(TAG, String.format("Network signal level =%d is lower than minimum connect signal level",
								net.signalLevel));
						
						net.failureReason = 1;
						return false;
					}
					// The ranking check is skipped when the prediction response is empty.
					if (!net.hasEmptyThemisNetworksResponse() && activeProfile.getMinConnectRanking() > net.getBestThemisPredictedSuccess()) {
						ConnectionLogger.warn(TAG, String.format("For current network predicted success =%d is lower than minimum connect ranking",
								net.getBestThemisPredictedSuccess()));
						
						net.failureReason = 9;
						return false;
					}
					
					if(activeProfile.getIsQoECheckWiFi() && !checkHistoricQoE(activeProfile, net)) {
						return false;
					}
					
				}
			} else {
				if (net.signalLevel < min_ac_signal_level) {
					ConnectionLogger.info(TAG, String.format("Network signal level =%d is lower than minimum connect signal level of %d",
							net.signalLevel,min_ac_signal_level));
					return false;
				}
			}
		} catch (SMCException e) {
			ConnectionLogger.error(TAG, "Exception occurred: ", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Higher best predicted success wins; on a tie, lower record priority wins, then the stronger
	 * signal.
	 */
	private boolean compareNetworksForBestPredSuccess(WiFiNetwork net1, WiFiNetwork net2) {
		if (net1.getBestThemisPredictedSuccess() == net2.getBestThemisPredictedSuccess()) {
			if (net1.currentRecord.priority == net2.currentRecord.priority) {
				return net1.signalLevel > net2.signalLevel;
			}
			else {
				return net1.currentRecord.priority < net2.currentRecord.priority;
			}
		}
		else return (net1.getBestThemisPredictedSuccess() > net2.getBestThemisPredictedSuccess());
	}
	
	/**
	 * Fails only when latency is at or above its threshold and download or upload is at or below
	 * its threshold. For example, thresholds of 100/1000/500 against history of 150/2000/400 fail
	 * on upload. Missing metrics or parameters pass.
	 */
	private boolean checkHistoricQoE(ISMCPreferenceProfile activeProfile, WiFiNetwork net) {
		SMCQoEParams qoEWiFiParam = activeProfile.getQoEWiFiParam();
		QoeMetrics themisDetails = net.themisDetails;
		if(themisDetails!=null && qoEWiFiParam!=null && themisDetails.latency>=qoEWiFiParam.getLatencyThreshold()
				&& (themisDetails.downloadSpeed<=qoEWiFiParam.getDownloadSpeedThreshold() | themisDetails.uploadSpeed<=qoEWiFiParam.getUploadSpeedThreshold())) {
			ConnectionLogger.info(TAG, String.format("Historic QoE check failed because required latency= %d, downloadRate=%d, uploadRate=%d " +
					" is better quality than historic latency= %d, downloadRate=%d, uploadRate=%d of network= %s", 
					qoEWiFiParam.getLatencyThreshold(), qoEWiFiParam.getDownloadSpeedThreshold(), qoEWiFiParam.getUploadSpeedThreshold(),
					themisDetails.latency,themisDetails.downloadSpeed,themisDetails.uploadSpeed,
					net.ssid));
			
			net.failureReason = 6;
			return false;
		}
		
		return true;
	}

	/**
	 * One-letter flags that keep the trace line short.
	 */
	private String getShortChar(boolean value) {
		return (value == true ? "t" : "f");
	}

	private void recordConnectionEvent(WiFiNetwork net, ConnectionManager.SwitchReason action_taken, Object extra_data) {
		mNetHistory.recordConnectionEvent(net, action_taken, extra_data);
	}

	/**
	 * The password is cleared only when credentials are not auto-assigned, remember-password is
	 * off and show_account_settings (default true) is set.
	 */
	private void clearCredAvailabilityIfDisabledInProfile() {
		boolean show_account_settings = 
			ApplicationPrefs.getInstance(mContext).prefs.getBoolean("show_account_settings", true);

		if (!UserPrefs.getInstance(mContext).isAutoAssignedCredentials() &&
				!UserPrefs.getInstance(mContext).getRememberpwd() &&
				show_account_settings)
			UserPrefs.getInstance(mContext).setPassword("");
	}

	/**
	 * Exceptions are caught and logged so status logging cannot abort construction or suspension.
	 */
	private void printAutoConnectStatus() {
		try {
			boolean enabled = Config.getInstance(mContext).isAutoConnect();

			ConnectionLogger.info(TAG, String.format("AutoConnect = %s", 
							(enabled ? "enabled" : "disabled")));
		}
		catch (Exception e)	{
			ConnectionLogger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Per-SSID state. Ranks used here are 3 (new or promoted), 2 (after a suspension is lifted), 1
	 * (suspended) and 0 (disabled).
	 */
	private class NetworkInfo {
		// aligned to scan result timestamps 
		public long mLastScannedTs;
		/**
		 * Sentinel meaning not dwelling; real dwell values are milliseconds of zero or more.
		 */
		public final long NOT_DWELLING = -1000;
		public long mAcDwell = NOT_DWELLING;
		public long mFacDwell = NOT_DWELLING;

		public int mRanking;
		public long mRankingTs; // timestamp of the ranking change

		public String mSsid;
		public boolean mIsLowQoEDemote;
		
		public NetworkInfo(String ssid, int high_ranking) {
			mSsid = ssid;
			mRanking = high_ranking;
			mIsLowQoEDemote = false;
			mRankingTs = System.currentTimeMillis();
		}

		public void promote() {
			mRankingTs = System.currentTimeMillis();
			mRanking = 3;
			ConnectionLogger.info(TAG, new StringBuilder("promote ").
									   append(mSsid).append(" ").
									   append(Integer.toString(mRanking)).toString());
		}

		public void suspend() {
			mRankingTs = System.currentTimeMillis();
			mRanking = 1;
			ConnectionLogger.info(TAG, new StringBuilder("suspend ").
									   append(mSsid).append(" ").
									   append(Integer.toString(mRanking)).toString());
		}

		public void demote() {
			mRankingTs = System.currentTimeMillis();
			// Never goes below 1: 3 becomes 2, then 1, then stays 1; a disabled 0 stays 0.
			mRanking = (mRanking > 1) ? (mRanking - 1) : mRanking;
			ConnectionLogger.info(TAG, new StringBuilder("demote ").
									   append(mSsid).append(" ").
									   append(Integer.toString(mRanking)).toString());
		}

		public void disable() {
			mRankingTs = System.currentTimeMillis();
			mRanking = 0;
			ConnectionLogger.info(TAG, new StringBuilder("disable ").
									   append(mSsid).append(" ").
									   append(Integer.toString(mRanking)).toString());
		}

		/**
		 * The first scan above threshold starts dwell at 0 and later scans add the elapsed time.
		 * Scans at 0, 10000 and 25000 ms give 0, 10000 and 25000; one scan below threshold resets
		 * it.
		 */
		public void onScanResultAvailable(long scan_ts, boolean above_signal_threshold) {

			mAcDwell = 
				above_signal_threshold ? 
					((mAcDwell == NOT_DWELLING) ? 0 : 
						mAcDwell + (scan_ts - mLastScannedTs)) : NOT_DWELLING;
			mLastScannedTs = scan_ts;
		}

		/**
		 * Lifts only suspensions caused by low QoE, and raises them to 2 rather than back to 3;
		 * the low-QoE mark itself stays set.
		 */
		public void onConnectivityChange() {
			if(mIsLowQoEDemote == true && mRanking == 1) {
				ConnectionLogger.info(TAG, new StringBuilder("unsuspending because of connectivity change").
				   append(mSsid).toString());
				
				mRanking++;
			}
		}
		
		/**
		 * With a minimum dwell of 0, a network passes on its first scan above threshold because
		 * dwell starts at 0.
		 */
		public boolean isDwelling(long acDwellDur) {
			return mAcDwell >= acDwellDur;
		}

		// Make sure your lock the mNetworkHistory, if you are calling this 
		public boolean doMaintenance(long scan_completion_ts, long blacklist_duration, 
								long relocation_interval) {
			
			// Entries updated by this scan carry the same timestamp, so only networks missing from
			// it lose their dwell.
			if (mLastScannedTs != scan_completion_ts)
				mAcDwell = mFacDwell = NOT_DWELLING;

			// The suspension lasts the blacklist period counted from the last rank change, then
			// the rank rises to 2.
			if (mRanking == 1 && (scan_completion_ts - mRankingTs) > blacklist_duration) {
				ConnectionLogger.info(TAG, new StringBuilder("unsuspending ").
										   append(mSsid).toString());
				mRanking++; // lift the suspension
			}

			// True tells the caller to remove an entry not seen for longer than the relocation
			// interval.
			if ((scan_completion_ts - mLastScannedTs) > relocation_interval)
				return true;

			return false;
		}

		public void lowQoEDemote() {
			mIsLowQoEDemote = true;
		}
		
		/**
		 * Minutes and seconds only, for log output.
		 */
		private String ts(long timestamp) {
			return new SimpleDateFormat("mm:ss").format(Long.valueOf(timestamp));
		}

		@Override
		public String toString() {
			return String.format("%d s=%s r=%s dac=%d dfac=%d %s",
								 mRanking, 
								 ts(mLastScannedTs), 
								 ts(mRankingTs), 
								 (mAcDwell / 1000), (mFacDwell / 1000),
								 mSsid);
		}
	}

	/**
	 * Map from SSID to NetworkInfo; mNetHistoryLock guards the map, not the NetworkInfo fields.
	 */
	private class NetworkHistory {
		public HashMap<String, NetworkInfo> mNetworkHistory = new HashMap<String, NetworkInfo>();
		public final Object mNetHistoryLock = new Object();
		public int mAcSignalLevel;
		public long mAcDwellDuration;
		public long mRelocationInterval;

		public NetworkHistory(long relocation_interval, int min_ac_signal_level, 
							  long min_ac_dwell_duration) {
			mAcSignalLevel = min_ac_signal_level;
			mAcDwellDuration = min_ac_dwell_duration;
			mRelocationInterval = relocation_interval;
		}

		private void flush() {
			synchronized (mNetHistoryLock) {
				ConnectionLogger.info(TAG, "flushing NetworkInfo cache");
				mNetworkHistory.clear();
			}
		}

		/**
		 * Any lookup inserts a rank-3 entry for an unknown SSID, so queries also grow the map.
		 */
		private NetworkInfo getNetworkInfo(String ssid) {
			synchronized (mNetHistoryLock) {
				NetworkInfo ni = mNetworkHistory.get(ssid);
				if (ni == null) {
					ni = new NetworkInfo(ssid, 3);
					mNetworkHistory.put(ssid, ni);
				}
				return ni;
			}
		}

		private boolean isDwelling(WiFiNetwork net) {
			return getNetworkInfo(net.ssid).isDwelling(mAcDwellDuration);
		}

		private void recordConnectionEvent(WiFiNetwork net, ConnectionManager.SwitchReason action_taken, Object extra_data) {
			// Events without an SSID change no rank.
			if (!net.ssidDefined()) {
				ConnectionLogger.warn(TAG, "recordConnectionEvent: ssid not defined");
				return;
			}

			NetworkInfo ni = getNetworkInfo(net.ssid);

			switch (action_taken)
			{
				case PROMOTE:
					ni.promote();
					break;

				case DEMOTE:
					ni.demote();
					break;

				case SUSPEND:
					if(extra_data != null && extra_data instanceof Integer) {
						int reason = (Integer) extra_data;
						// This reason marks the network as low QoE, which lets a later cellular
						// change lift the suspension early through onConnectivityChange.
						if(reason == 22) {
							ni.lowQoEDemote();
							ConnectionLogger.info(TAG, "Mark the network as low performing because of QoE less than cellular");
						}
					}
					ni.suspend();
					break;

				case DISABLE:
					ni.disable();
					break;
			}

			ConnectionLogger.info(TAG, new StringBuilder("Network:  ").
											append(net.ssid).
											append(" Action:  ").
											append(action_taken.toString()).
											append(" New Rank:  ").
											append(ni.mRanking).toString());

		}

		private void rankNetwork(WiFiNetwork net) {
			// The timestamp records when the rank was copied onto the scan entry.
			net.priority = getNetworkInfo(net.ssid).mRanking;
			net.timestamp = System.currentTimeMillis();
		}

		//
		// Decides if the given network can be AutoConnected to.
		//
		private boolean isAutoConnectable(WiFiNetwork net, boolean skipDwellCheck, StringBuffer trace)
		{
			boolean sufficientRSSI = isDwelling(net);

			boolean autoConnectable = net.isAutoConnectable();

			boolean requiresUsernamePassword = net.requiresUsernamePassword();

			boolean canAutoConnect = sufficientRSSI && autoConnectable
					&& (!requiresUsernamePassword || (mCredAvailable && !skipDwellCheck));

			// The themisStatus checks apply only to networks outside the preferred list.
			if (canAutoConnect && net.inPreferredList == false) {

				int themisStatus = net.themisStatus;
				// Allowed statuses are 50, 100, and 1 with a non-empty response; anything else
				// gets failureReason 13.
				if (themisStatus != 50 && 
				    themisStatus != 100 && 
				    (themisStatus != 1 || net.hasEmptyThemisNetworksResponse())) {
					net.failureReason = 13;
					canAutoConnect = false;
				}

				// Status 50 with a defined response still needs a non-empty, auto-connectable
				// response.
				if (canAutoConnect && (themisStatus == 50) &&
				    net.themisDefined) {
					if (net.hasEmptyThemisNetworksResponse() || !net.hasAutoConnectableThemisResponse()) {
						canAutoConnect = false;
					}
					if(net.isIpassIdentifiedNetwork() == false ) {
						net.failureReason = 100;
					}
				}
			}

			// Trace fields in order: result, dwell, auto-connectable, signal, authentication
			// support, preferred list, credentials, credentials required, skipDwellCheck,
			// themisStatus.
			if (trace != null) {
				// add only identified networks to trace
				if (net.isIpassIdentifiedNetwork()) {
					trace.append(String.format(" %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)",
							net.ssid,
							canAutoConnect,
							getShortChar(sufficientRSSI),
							getShortChar(autoConnectable),
							net.signalLevel,
							getShortChar(net.supportsAuthentication()),
							getShortChar(net.inPreferredList),
							getShortChar(mCredAvailable),
							getShortChar(requiresUsernamePassword),
							getShortChar(skipDwellCheck), net.themisStatus));
				}
			}
			return canAutoConnect;
		}

		/**
		 * The list is iterated directly, so it must be non-null. Each getNetworkInfo takes the
		 * lock itself; maintenance then runs under the lock so iterator removal is consistent.
		 */
		private void onScanResultAvailable(List<WiFiNetwork> wifiNetworks, long min_interval, boolean IsNetworkChanged) {
			long now = System.currentTimeMillis();

			for (WiFiNetwork net : wifiNetworks) {
				NetworkInfo netinfo = getNetworkInfo(net.ssid);
				// The signal must be strictly above the threshold; equal counts as below and
				// resets dwell.
				netinfo.onScanResultAvailable(now, net.signalLevel > mAcSignalLevel);
			}
			
			synchronized (mNetHistoryLock) {
        		Iterator<NetworkInfo> iter = mNetworkHistory.values().iterator();
        		while (iter.hasNext()) {
        			NetworkInfo ni = iter.next();
        			// Unsuspension runs before maintenance, so an entry raised from 1 here is not
        			// also aged out of suspension in the same pass.
        			if(IsNetworkChanged) {
        				ni.onConnectivityChange();
        			}
        			if (ni.doMaintenance(now, min_interval, mRelocationInterval)) {
        				iter.remove();
        			}
        		}
			}
		}

		@Override
		public String toString() {

			StringBuffer sb = new StringBuffer(512);
			sb.append("### SMCNetworkSelector history\n");

			Collection<NetworkInfo> networks;
			synchronized (mNetHistoryLock) {
				networks = mNetworkHistory.values();
			}
			for (NetworkInfo net : networks)
				sb.append(net.toString() + "\n");
			
			return sb.toString();
		}
	}

	private class RecordConnectionReceiver extends EventListener<OMRecordConnectionEvent>
	{
		@Override
		public void onEvent(OMRecordConnectionEvent event) {
			// Forwards each record-connection event to the history's rank update.
			recordConnectionEvent(event.connection, event.callback, event.payload);
		}
	}

	private class ConnectivityChangeReceiver extends EventListener<OMConnectivityEvent>
	{
		@Override
		public void onEvent(OMConnectivityEvent event) {
			if(event != null) {
				// Only OS-sourced mobile events trigger a status check; Wi-Fi events and null
				// events are ignored.
				if((event.source == OMConnectivityEvent.ConnectivitySource.OS) && NetworkUtil.isMobileType(event.message)) {
					updateCurrentNetworkStatus();
				}
			}
		}
	}
	
	public ProvisionCallbackHandler mProvisionCbHandler = new ProvisionCallbackHandler();

	private class ProvisionCallbackHandler implements EventBus.EventReceiverListener
	{
		public EventBus mReceiver;

		public ProvisionCallbackHandler() {
			mReceiver = new EventBus();
		}

		private void register() {
			mReceiver.register(this);
		}

		private void unregister() {
			mReceiver.unregister();
		}

		/**
		 * Only a successful completion refreshes the credential flag; other states and results are
		 * ignored.
		 */
		@Override
		public void onProvisionCallback(OMProvisionEvent event) {
			ProvisionManager.ProvisionState state = event.provisionState;
			ProvisionManager.ProvisionResult event_result = event.provisionResult;
			
			if (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED &&
			    event_result == ProvisionManager.ProvisionResult.SUCCESS) 
			{
				ConnectionLogger.info(TAG, "provision completed event received, will use latest AutoConnect properties");
				mCredAvailable = NaiUtils.areCredentialsSet(mContext);
				ConnectionLogger.info(TAG, "cred available=", mCredAvailable);
				printAutoConnectStatus();
			}
		}
	}
}
