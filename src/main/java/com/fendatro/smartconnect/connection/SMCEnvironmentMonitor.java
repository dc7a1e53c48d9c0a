/*
 * Keeps a cache of cellular quality results, one per mobile network type, and uses it to judge
 * whether a tested connection beats cellular or meets the profile's Wi-Fi thresholds. The active
 * preference profile decides three things: whether OS connectivity and screen events are
 * subscribed, whether interface-activity monitors exist, and which test mode runs. A connected
 * mobile event is delayed on a background handler. recordEnvironment then either posts a
 * still-fresh cached record to the connection manager or starts a speed or latency test, and the
 * test callbacks store the result by network type and schedule a cache-expiry message. The
 * running-test flag, the screen state and the current network type are shared by the event
 * listeners, the handler thread and the test callbacks.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumPreferenceType;
import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SMCCellularQoERecord;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCQoEParams;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import app.device.state.ActiveInterfaceMonitor;
import app.device.state.Logger2;
import app.connection.ConnectionManager;
import app.connection.ConnectionManager.QoeStatus;
import app.connection.telemetry.NetworkUtil;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.ConnectionStatus2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

// Monitors the cellular environment and caches the QoE result per mobile network type
public class SMCEnvironmentMonitor implements 
		ConnectionManager.QoeChecker, ConnectionManager.ConnectionSwitchListener {

	public static final String TAG = "SMCEnvironmentMonitor";
	/**
	 * Handler message codes. Both are handled the same way, by re-checking the active network, and
	 * they must stay nonzero because sLastPendingMessage uses 0 to mean nothing is pending.
	 */
	public static final int ON_CACHE_EXPIRED = 1;
	public static final int ON_CONNECTIVITY_CHANGE = 2;
	/**
	 * Delay in milliseconds between a connected mobile event and the handler's environment check.
	 * A second event inside that window posts another message rather than replacing the first.
	 */
	public static final int CONNECTIVITY_CHANGE_DELAY = 10000; // 10 secs
	/**
	 * Multiplier applied to the speed-test average rates before they are compared with the Wi-Fi
	 * thresholds. It is about 1/1024, so a rate of 2,048,000 becomes roughly 2,000.
	 */
	public static final double BIT_TO_KBITS = 0.000976562;

	/**
	 * Sampling period in milliseconds passed to each ActiveInterfaceMonitor.
	 */
	public static final long AI_TIME_MONITOR = 3000L; // 3 sec
	// speed test
	public SMCSpeedTest mSMCSpeedTest;
	/**
	 * Prevents overlapping tests. The start methods set it, and the test callbacks clear it on
	 * completion or failure, as does handleMdsDisconnectedEvent.
	 */
	public boolean mIsSpeedTestGoingOn = false;
	/**
	 * Either monitor is null when the profile disables interface monitoring or that interface's
	 * settings, and the isFree checks then treat the interface as free.
	 */
	public ActiveInterfaceMonitor mAIMCellular;
	public ActiveInterfaceMonitor mAIMWiFi;

	public final SMCConnectionManager mSMCConnectionManager;
	public final Context mContext;
	public ISMCPreferenceProfile mPreferenceProfile;

	public ConnectivityChangeReceiver mConnectivityChangeReceiver;
	public ScreenEventListener mScreenEventListener;
	/**
	 * Static, yet assigned in every constructor, so all instances post to the thread and handler
	 * of the most recently built instance.
	 */
	public static HandlerThread sHandlerThread;
	public static SMCEnvironmentHandler sQoECheckHandler;

	/**
	 * Last test result per network type. An entry counts as fresh until its timestamp plus the
	 * profile's cellular cache interval in hours.
	 */
	public Hashtable<Integer, SMCCellularQoERecord> sCellularQoECheck = new Hashtable<Integer, SMCCellularQoERecord>();
	/**
	 * Set from the active mobile network before a test or check. It is the cache key when a result
	 * arrives and when QoE is checked.
	 */
	public int mCurrentCellularNetworkType;
	/**
	 * Handler work is deferred while this is false. It starts true so that checks can run before
	 * any screen event arrives.
	 */
	public boolean mIsScreenON = true;
	/**
	 * Holds only the most recent deferred message code, or 0 when none is pending; a later
	 * deferral overwrites an earlier one.
	 */
	public static int sLastPendingMessage;
	public static ArrayList<Integer> sPendingMessage;

	/**
	 * Copied into the cache record, so expiry is counted from when the test started, not from when
	 * it completed.
	 */
	public long mSpeedTestStartTime;

	/**
	 * The profile is read first because both monitor factories consult it. The handler thread is
	 * started before any subscription or test, so events and completion callbacks can post to
	 * sQoECheckHandler. If fetching the profile fails, the profile stays null, no monitors are
	 * created and only the profile-change listener is registered.
	 */
	public SMCEnvironmentMonitor(Context context, SMCConnectionManager connectionManager) {
		mContext = context;
		mSMCConnectionManager = connectionManager;
		try {
			ISMCPreferenceProfileManager profileManager = SolleVel
					.getSMCPreferenceProfileManager();
			if (profileManager != null) {
				mPreferenceProfile = profileManager.getActive();
			}
		} catch (SMCException e) {
			Logger2.w(TAG, "Error in fetching preference profile", e.toString());
		}
		this.mAIMCellular = startAIMCellular();
		this.mAIMWiFi = startAIMWiFi();
		mSMCSpeedTest = new SMCSpeedTest(mContext, false);
		
		mConnectivityChangeReceiver = new ConnectivityChangeReceiver();
		mScreenEventListener = new ScreenEventListener();
		sHandlerThread = new HandlerThread("SMCEnvironment_handler");
		sHandlerThread.start();
		sQoECheckHandler = new SMCEnvironmentHandler(sHandlerThread.getLooper());
		if (mPreferenceProfile!=null && mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag()){
			
			EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);
			EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
			
			// When the device is already on mobile data, a check runs immediately, without the
			// connectivity delay.
			SMCNetwork cnwk = mSMCConnectionManager.getActiveNetwork();
			if (cnwk instanceof SMCMobileNetwork){
				recordEnvironment((SMCMobileNetwork) cnwk);
			}
		}
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, new PreferenceProfileChangeReceiver());
	}

	/**
	 * Records a test that was run elsewhere as if this monitor had run it. The event's start time
	 * and the given network's type key the cache entry, and the event's mode picks the latency or
	 * full-result path. mIsSpeedTestGoingOn is left untouched.
	 */
	public void onSuccessfulSpeedTestEvent(OMSpeedTestCompleteEvent event, SMCMobileNetwork network) {
		mSpeedTestStartTime = event.startTime;
		mCurrentCellularNetworkType = network.getMdsNetworkType();
		if (event.mode == EnumSpeedTestMode.LATENCY_ONLY) {
			onLatencySpeedTestCompleted(event.stats);
		} else {
			onSpeedTestCompleted(event.stats);
		}
	}
	
	/**
	 * True when there is no cellular monitor or it reports no ongoing monitoring. The handler
	 * defers its work while this is false.
	 */
	private boolean isCellularActiveInterfaceFree() {
		// TODO: for cellular QoE check, should we use AIMSpecific parameters?
		return mAIMCellular == null  || (mAIMCellular!=null && !mAIMCellular.monitoring);
	}
	
	private boolean isWiFiActiveInterfaceFree() {
		return mAIMWiFi == null  || (mAIMWiFi!=null && !mAIMWiFi.monitoring);
	}
	
	/**
	 * Creates the monitor for the cellular interface when the active profile enables it
	 */
	private ActiveInterfaceMonitor startAIMCellular() {
		if ((mPreferenceProfile != null) && 
				(mPreferenceProfile.getIsActiveInterfaceMonitoring()) && 
				(mPreferenceProfile.getAIMForCellular().isEnabled())) {
		return new ActiveInterfaceMonitor(
				mPreferenceProfile.getAIMForCellular().getInBytesThreshold(),
				mPreferenceProfile.getAIMForCellular().getOutBytesThreshold(), AI_TIME_MONITOR);
		}
		return null;
	}
	
	/**
	 * Creates the monitor for the wifi interface when the active profile enables it
	 */
	private ActiveInterfaceMonitor startAIMWiFi() {
		if ((mPreferenceProfile != null) && 
				(mPreferenceProfile.getIsActiveInterfaceMonitoring()) && 
				(mPreferenceProfile.getAIMForWiFi().isEnabled())) {
		return new ActiveInterfaceMonitor(
				mPreferenceProfile.getAIMForWiFi().getInBytesThreshold(),
				mPreferenceProfile.getAIMForWiFi().getOutBytesThreshold(), AI_TIME_MONITOR);
		}
		return null;
	}
	
	/**
	 * Returns true at once while a test runs. On mobile, a free interface also refreshes the
	 * cached record when the profile is always-best-connected or tests on bearer change, which may
	 * start a test; a busy monitor returns false. On Wi-Fi only the Wi-Fi monitor is checked, and
	 * with no active network the result is true.
	 */
	public boolean checkActiveInterfaceFreeOrNot() {
		if (mIsSpeedTestGoingOn)
			return true;
		SMCNetwork cnwk = mSMCConnectionManager.getActiveNetwork();
		if (cnwk instanceof SMCMobileNetwork) {
			SMCMobileNetwork mnwk = (SMCMobileNetwork) cnwk;
			mCurrentCellularNetworkType = mnwk.getMdsNetworkType();
			if (isCellularActiveInterfaceFree()) {
				if (mPreferenceProfile != null &&
						(mPreferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED 
						|| mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag())) {
						recordEnvironment(mnwk);
					}
				return true;
			}
			Logger2.i(TAG, "Active interface is use, will not auto-connect now");
			return false;
		} else if (cnwk instanceof SMCWiFiNetwork) {
			if (isWiFiActiveInterfaceFree()) 
				return true;
			Logger2.i(TAG, "Active interface in use, will not auto-connect now");
			return false;
		} else {
			Logger2.i(TAG, "No active network currently");
			return true;
		}
	}

	/**
	 * Expects a non-null profile, since both branches read it. Example: a record stamped T with a
	 * 2-hour interval expires at T + 7,200,000 ms, so a call before then posts the record and
	 * returns without testing. An expired entry is removed and a new test runs in the profile's
	 * cellular mode.
	 */
	private void recordEnvironment(SMCMobileNetwork currentCellularNetwork) {
		mCurrentCellularNetworkType = currentCellularNetwork.getMdsNetworkType();
		Logger2.d(TAG, String.format("Current mdsNetworkType network %d", mCurrentCellularNetworkType));
		SMCCellularQoERecord record = sCellularQoECheck.get(mCurrentCellularNetworkType);
		if (record != null) {
			long recordExpiryTime = record.getTimeStamp() +
					TimeUnit.HOURS.toMillis(mPreferenceProfile.getQoECacheIntervalCellular());
			if (recordExpiryTime > System.currentTimeMillis()) {
				// speed test was already done before
				Logger2.i(TAG, "For this network Cellular QoE exist");
				postCacheSpeedRecord(record);
				return;
			}
			Logger2.i(TAG, "Cellular QoE expired for network %d", mCurrentCellularNetworkType);
			sCellularQoECheck.remove(mCurrentCellularNetworkType);
		}
		runSpeedTest(mPreferenceProfile.getSpeedTestModeOnCellular());
	}
	
	/**
	 * This function runs the speed test for the given mode
	 * @param speedTestMode : speed test mode
	 */
	private void runSpeedTest(EnumSpeedTestMode speedTestMode) {
		// MINI_TEST and FULL_TEST run the throughput test in that mode; every other mode, NONE
		// included, falls through to the latency-only test.
		switch (speedTestMode) {
		case MINI_TEST:
			startSpeedTest(EnumSpeedTestMode.MINI_TEST);
			break;
		case FULL_TEST:
			startSpeedTest(EnumSpeedTestMode.FULL_TEST);
			break;
		default:
			startLatencySpeedTest();
			break;
		}
	}

	/**
	 * Latency based speed test
	 */
	private boolean startLatencySpeedTest() {
		// A call while any test is running is ignored, but true is still returned, so the result
		// does not tell whether a test started.
		if (!mIsSpeedTestGoingOn) {
			mIsSpeedTestGoingOn = true;
			mSpeedTestStartTime = System.currentTimeMillis();
			mSMCSpeedTest.startLatencyTest(new ComputeLatencySpeedTestResult());
			Logger2.i(TAG, "Start auto latency speed test on cellular");
		}
		return true;
	}

	/**
	 * Speed test
	 */
	private boolean startSpeedTest(EnumSpeedTestMode speedTestMode) {
		if (!mIsSpeedTestGoingOn) {
			mIsSpeedTestGoingOn = true;
			// The start time is stamped before the test begins so that the cached record's age
			// counts from here.
			mSpeedTestStartTime = System.currentTimeMillis();
            mSMCSpeedTest.startTest(new ComputeSpeedTestResult(), speedTestMode);
			Logger2.i(TAG, "Start auto speed test on cellular");
		}
		return true;
	}

	/**
	 * This function cancels the running speed test, if any, and clears its flag
	 */
	private void handleMdsDisconnectedEvent() {
		// Cancels only a test this monitor flagged; results recorded through
		// onSuccessfulSpeedTestEvent are not tracked by the flag.
		if (mIsSpeedTestGoingOn) {
			mSMCSpeedTest.cancel();
			mIsSpeedTestGoingOn = false;
		}
	}
	/**
	 * Always-best-connected profiles use the cellular mode, other profile types use the Wi-Fi
	 * mode, and no profile yields NONE.
	 */
	public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestMode() {
		if(mPreferenceProfile == null) {
			return ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
		}
		if (mPreferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED) {
			return mPreferenceProfile.getSpeedTestModeOnCellular();
		}
		else
			return mPreferenceProfile.getSpeedTestModeOnWiFi();

		
	}

	/**
	 * Compares the test result of the current network with the cached cellular record
	 * or with the Wi-Fi thresholds of the preference profile
	 */
	@Override
	public QoeStatus checkQoEofConnection(SMCLatencyTestStats speedTestStats) {
		// Always-best-connected profiles compare the test latency with a percentage of the cached
		// cellular latency; other profiles with Wi-Fi QoE checking use the Wi-Fi thresholds, and
		// all remaining cases return NONE.
		if (mPreferenceProfile == null)
			return QoeStatus.NONE;
		SMCCellularQoERecord cellularQoE = sCellularQoECheck.get(mCurrentCellularNetworkType);

		if (mPreferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED) {
			// A missing entry or a zero cellular latency counts as ABOVE_CELLULAR.
			if (cellularQoE == null || cellularQoE.getLatency() == 0) {
				// If cellular Qoe check is not exist then cellular QoE check will not be required 
				Logger2.i(TAG, "Cellular QoE doesn't exist");
				return QoeStatus.ABOVE_CELLULAR;
			} 

			// Example: cellular latency 200 and percentage 80 give 160, so a test latency of 150
			// returns ABOVE_CELLULAR and 170 returns LESS_THAN_CELLULAR.
			float latencyRequired = cellularQoE.getLatency()
					* mPreferenceProfile.getCellularLatencyPercentage()/100;
			if (latencyRequired >= speedTestStats.getLatency()) {
				Logger2.i(TAG, "WiFi Network have better QoE, switching primary interface to WiFi");
				return QoeStatus.ABOVE_CELLULAR;
			} else {
				Logger2.i(TAG,
						String.format("Cellular network %d " +
								" latency= %.01f has better quality than wifi network" +
								" latency= %.01f",
								mCurrentCellularNetworkType,
								latencyRequired,
								speedTestStats.getLatency()
								));
				return QoeStatus.LESS_THAN_CELLULAR;
			}
		}
		else if (mPreferenceProfile.getIsQoECheckWiFi()) {
				SMCQoEParams wifiQoEParams = mPreferenceProfile.getQoEWiFiParam();
				// A latency at or above the threshold fails unless the cached cellular latency is
				// nonzero and at least as high. With threshold 100 and test 120, cellular 150
				// gives ABOVE_CELLULAR and cellular 110 gives LESS_THAN_THRESHOLD. A latency below
				// the threshold, or missing params, reaches the ABOVE_THRESHOLD branch.
				if ((wifiQoEParams != null) &&
					(wifiQoEParams.getLatencyThreshold() <= speedTestStats.getLatency())) {
					if ((cellularQoE != null) && (cellularQoE.getLatency() != 0) &&
					(cellularQoE.getLatency() >= speedTestStats.getLatency())) {
					Logger2.i(TAG, "WiFi latency is lower than threshold but it's better than cellular network,"
							+ " switching primary interface to WiFi");
					return QoeStatus.ABOVE_CELLULAR;
					}
					Logger2.i(TAG, String.format("QoE failed on current network because" +
							" required latency= %d is quality than actual latency= %.01f" + 
							" and current cellular latency",
							wifiQoEParams.getLatencyThreshold(),
							speedTestStats.getLatency()));
					return QoeStatus.LESS_THAN_THRESHOLD;
				} else {
					Logger2.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
					return QoeStatus.ABOVE_THRESHOLD;
				}
			}
		return QoeStatus.NONE;
	}

	@Override
	public QoeStatus checkQoEofConnection(SMCSpeedTestStats speedTestStats) {
		if (mPreferenceProfile == null)
			return QoeStatus.NONE;
		if (mPreferenceProfile.getType() == EnumPreferenceType.ALWAYS_BEST_CONNECTED) {
			// The key is whatever network type was last set by recordEnvironment, a check or an
			// external test event.
			SMCCellularQoERecord cellularQoE = sCellularQoECheck.get(mCurrentCellularNetworkType);
			double currentDownloadRate = speedTestStats.getAverageDownloadRate();
			double currentUploadRate = speedTestStats.getAverageUploadRate();
			if (cellularQoE != null) {
				float latencyRequired = cellularQoE.getLatency()
						* mPreferenceProfile.getCellularLatencyPercentage()/100;
				// The tested connection wins only if its latency is within the scaled cellular
				// latency and at least one average rate beats the cached rate. Here the rates are
				// compared unscaled; for example, latency within range but both rates lower gives
				// LESS_THAN_CELLULAR.
				if (latencyRequired >= speedTestStats.getLatency() 
						&& (cellularQoE.getDownloadRate() < currentDownloadRate
								|| cellularQoE.getUploadRate() < currentUploadRate)) {
					Logger2.i(TAG, "WiFi Network has better QoE than cellular, switching primary interface to WiFi");
					return QoeStatus.ABOVE_CELLULAR;
				} else {
					Logger2.i(TAG,
							String.format("Cellular network %d" +
									"  latency= %.01f, downloadRate= %.01f, uploadRate= %.01f has better quality than" +
									"wifi network latency= %.01f" +
									" downloadRate= %.01f, uploadRate= %.01f",
									mCurrentCellularNetworkType,
									latencyRequired, 
									cellularQoE.getDownloadRate(), 
									cellularQoE.getUploadRate(),
									speedTestStats.getLatency(),
									currentDownloadRate,
									currentUploadRate));
					return QoeStatus.LESS_THAN_CELLULAR;
				}
			} else {
				Logger2.i(TAG, "Cellular Network QoE doesn't exist");
				return QoeStatus.ABOVE_CELLULAR;
			}
		} else if (mPreferenceProfile.getIsQoECheckWiFi()) {
			SMCQoEParams qoe = mPreferenceProfile.getQoEWiFiParam();
			if (qoe != null) {
				// Unlike the cellular branch, the rates are scaled by BIT_TO_KBITS before they are
				// compared with the thresholds.
				double currentDownloadRate = speedTestStats.getAverageDownloadRate()* BIT_TO_KBITS;
				double currentUploadRate = speedTestStats.getAverageUploadRate()* BIT_TO_KBITS;
				// Passing needs latency within the threshold and either rate above its threshold.
				// Example: thresholds of 100 latency, 1000 down and 500 up, with measured latency
				// 80, download 2000 and upload 300, give ABOVE_THRESHOLD.
				if (qoe.getLatencyThreshold() >= speedTestStats.getLatency() 
						&& (qoe.getDownloadSpeedThreshold() < currentDownloadRate
						|| qoe.getUploadSpeedThreshold() < currentUploadRate)) {
					Logger2.i(TAG, "WiFi Network has better QoE than threshold, " +
							"switching primary interface to WiFi");
					return QoeStatus.ABOVE_THRESHOLD;
				} else {
					Logger2.i(TAG, 
							String.format("QoE failed on current network because" +
									" required latency= %d, downloadRate=%d," +
									" uploadRate=%d  is better quality than" +
									" actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f",
									qoe.getLatencyThreshold(), 
									qoe.getDownloadSpeedThreshold(),
									qoe.getUploadSpeedThreshold(),
									speedTestStats.getLatency(), 
									currentDownloadRate,
									currentUploadRate));
					return QoeStatus.LESS_THAN_THRESHOLD;
				}
			} else {
				Logger2.w(TAG, "QoE check is enabled but QoE WiFi params are not set");
				return QoeStatus.ABOVE_THRESHOLD;
			}
		}
		return QoeStatus.NONE;
	}
	
	/**
	 * Drops only the connectivity and screen subscriptions; queued handler messages and the
	 * profile-change listener remain.
	 */
	public void onSuspendState(){
		EventCenter.getInstance().unsubscribe(mConnectivityChangeReceiver);
		EventCenter.getInstance().unsubscribe(mScreenEventListener);
	}
	
	/**
	 * 
	 * This class handles the delayed cellular QoE checks
	 *
	 */
	class SMCEnvironmentHandler extends Handler {

		public SMCEnvironmentHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// While the screen is off or the cellular monitor is busy, the message code is stored
			// for replay instead of handled.
			if (!mIsScreenON || !isCellularActiveInterfaceFree()) {
				sLastPendingMessage = msg.what;
			} else {
				switch (msg.what) {
				case ON_CACHE_EXPIRED: 
				case ON_CONNECTIVITY_CHANGE: 
					SMCNetwork cnwk = mSMCConnectionManager.getActiveNetwork();
					// Only an active mobile network leads to a record; on Wi-Fi or with no network
					// the message is dropped.
					if (cnwk != null && cnwk instanceof SMCMobileNetwork)
						recordEnvironment((SMCMobileNetwork) cnwk);
					break;
				default:Logger2.e(TAG, "received:", msg.what);
				break;
				}
			}
		}
	}
	
	private class ConnectivityChangeReceiver extends
	EventListener<OMConnectivityEvent> {

		@Override
		public void onEvent(OMConnectivityEvent event) {
			// Only OS-sourced events are processed; null events and other sources return at once.
			if (event == null || event!= null && 
					event.source != OMConnectivityEvent.ConnectivitySource.OS)
				return;
			
			Logger2.i(TAG, "received OS connectivity change event");
			
			String netInterface = event.message;
			ConnectionStatus2 connStatus = event.type;
			// check if Mds connectivity event is needed to be processed
			if (isConnected(connStatus) && 
					NetworkUtil.isMobileType(netInterface)) {
				sQoECheckHandler.sendEmptyMessageDelayed(ON_CONNECTIVITY_CHANGE, CONNECTIVITY_CHANGE_DELAY);
				
			} else {
				handleMdsDisconnectedEvent();
			}

		}
	}

	/**
	 * Both CONNECTED and ONLINE count as connected.
	 */
	private boolean isConnected(ConnectionStatus2 status) {
		if (status == ConnectionStatus2.CONNECTED
				|| status == ConnectionStatus2.ONLINE) {
			Logger2.d(TAG, "connected");
			return true;
		}
		return false;
	}
	
	private class ComputeSpeedTestResult implements
	SMCSpeedTest.ISMCSpeedTestCallback {
		
		@Override
		public void onNotify(SMCSpeedTestStats smcStats) {
			// Latency and download completion leave the flag set but still cache the partial
			// stats. Upload completion clears the flag and then caches the final stats. Failure
			// clears the flag without caching, and any other state is ignored.
			String s = smcStats.getState();
			if (s.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")
					|| s.equals("com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED")) {
				// intermediate results are recorded as well
			}
			else if (s.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
				mIsSpeedTestGoingOn = false;
				Logger2.i(TAG, "Speed test completed");
			} 
			else if (s.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
				mIsSpeedTestGoingOn = false;
				Logger2.i(TAG, "Speed test failed");
				return;
			} else {
				return;  // other states are ignored
			}
			onSpeedTestCompleted(smcStats);

		}
	}
	private class ComputeLatencySpeedTestResult implements
	SMCSpeedTest.ISMCLatencyTestCallback { 
		
		@Override
		public void onNotify(SMCLatencyTestStats smcStats) {
			String s = smcStats.getState();
		
			// Completion clears the flag and caches the result; failure only clears the flag.
			if (s.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")) {
				mIsSpeedTestGoingOn = false;
				Logger2.i(TAG, "latency Speed test completed");

			}
			else if (s.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
				mIsSpeedTestGoingOn = false;
				Logger2.i(TAG, "Speed test failed");
				return;
			} else {
				return;  // other states are ignored
			}
			onLatencySpeedTestCompleted(smcStats);

		}
	}

	/**
	 * Overwrites any entry for the current network type and restarts the expiry timer.
	 */
	private void onSpeedTestCompleted(SMCSpeedTestStats smcStats) {
		sCellularQoECheck.put(mCurrentCellularNetworkType, new SMCCellularQoERecord(
				smcStats, mSpeedTestStartTime));		
		postCellularMonitoring();
	}
	private void onLatencySpeedTestCompleted(SMCLatencyTestStats smcStats) {
		sCellularQoECheck.put(mCurrentCellularNetworkType, new SMCCellularQoERecord(
				smcStats, mSpeedTestStartTime));		
		postCellularMonitoring();
	}
	/**
	 * On screen-on, the deferred message is replayed once and reset to 0; if the handler is still
	 * blocked, it stores the code again. Screen-off only records the state.
	 */
	private void onScreenEvent(boolean screenON) {
		mIsScreenON = screenON;
		if (mIsScreenON) 
			if (sLastPendingMessage != 0) {
				sQoECheckHandler.sendEmptyMessage(sLastPendingMessage);
				sLastPendingMessage = 0;
			}
	}

	/**
	 * Full speed-test stats go to the speed overload, and any other stats go to the latency
	 * overload.
	 */
	private void postCacheSpeedRecord(SMCCellularQoERecord record) {
		SMCLatencyTestStats stats = record.getTestStats();
		if (stats instanceof SMCSpeedTestStats)
			mSMCConnectionManager.postConnectionQualityResult((SMCSpeedTestStats)stats);
		else
			mSMCConnectionManager.postConnectionQualityResult(stats);
	}

	private void postCellularMonitoring() {
		if (mPreferenceProfile != null &&
				mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
			Logger2.i(TAG, 
					String.format("CellularMonitoring will be again performed after %d hours",
							mPreferenceProfile.getQoECacheIntervalCellular()));
			// Removing first keeps at most one expiry message pending. An interval of 6 hours, for
			// example, posts it 21,600,000 ms ahead; nothing is scheduled unless the profile tests
			// on bearer change.
			sQoECheckHandler.removeMessages(ON_CACHE_EXPIRED);
			sQoECheckHandler.sendEmptyMessageDelayed(ON_CACHE_EXPIRED,
					TimeUnit.HOURS.toMillis(mPreferenceProfile.getQoECacheIntervalCellular())
					);
		}
	}
	
	@Override
	// cancels the running speed test when the connection switches
	public void notifyConnectionSwitch() {
		handleMdsDisconnectedEvent();
		return;
	}
	/**
	 * Updates the active interface monitors and subscriptions when the preference profile changes
	 *
	 */
	private class PreferenceProfileChangeReceiver extends
			EventListener<OMPreferenceProfileChangeEvent> {
		@Override
		public void onEvent(OMPreferenceProfileChangeEvent event) {

			// Reloads the profile and rebuilds both monitors, discarding the previous ones. If
			// fetching the profile throws, the profile, monitors and subscriptions stay as they
			// were.
			try {
				ISMCPreferenceProfileManager preferenceProfileManager = SolleVel
						.getSMCPreferenceProfileManager();
				if (preferenceProfileManager != null) {
					mPreferenceProfile = preferenceProfileManager.getActive();
					
					// recreate the active interface monitors
					mAIMCellular = startAIMCellular();
					mAIMWiFi = startAIMWiFi();
					
					// Like the constructor, subscribes and checks immediately if already on mobile
					// data.
					if (mPreferenceProfile != null &&
							mPreferenceProfile.getPerformSpeedTestOnBearerChangeFlag()) {
						EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityChangeReceiver);
						EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
						
						SMCNetwork cnwk = mSMCConnectionManager.getActiveNetwork();
						if (cnwk instanceof SMCMobileNetwork){
							recordEnvironment((SMCMobileNetwork) cnwk);
						}
						return;
					}
				}
				// Reached when there is no profile manager or the new profile does not test on
				// bearer change. Subscriptions and the pending expiry are dropped, but cached
				// records are kept.
				Logger2.i(TAG, "Updated profile doesn't required performing cellular QoE ");
				EventCenter.getInstance().unsubscribe(mConnectivityChangeReceiver);
				EventCenter.getInstance().unsubscribe(mScreenEventListener);
				sQoECheckHandler.removeMessages(ON_CACHE_EXPIRED);
			} catch (SMCException e) {
				Logger2.w(TAG, "Error in PreferenceProfileChangeReceiver", e.toString());
			}

		}
	}

	/**
	 * 
	 * This class receives screen events from event center
	 * 
	 */
	private class ScreenEventListener extends EventListener<OMScreenEvent> {
		@Override
		public void onEvent(OMScreenEvent event) {
			// Null events are ignored, leaving the screen state unchanged.
			if (event != null) {
				onScreenEvent(event.screenOn);
			}

		}
	}
}
