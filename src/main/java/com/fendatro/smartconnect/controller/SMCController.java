/*
 * Watches the quality of the active Wi-Fi network and drops networks that fail the active
 * preference profile's QoE thresholds. Connection-progress, profile-change, RSSI, screen and
 * periodic connectivity-check events arrive through EventCenter listeners. They become messages on
 * one background handler thread, which runs mini, full or latency tests through SMCSpeedTest. The
 * test callbacks compare results with the profile's thresholds and either disconnect or post the
 * next test after the profile's check interval. Listeners and the handler thread share the
 * in-progress flags, the deferred message code and the pending-message list. On Android N and
 * later, a persisted periodic job drives connectivity checks instead of screen events.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SMCQoEParams;
import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.connection.SMCNetwork;
import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.fendatro.smartconnect.connection.speedtest.SMCLatencyTestStats;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest.ISMCLatencyTestCallback;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTest.ISMCSpeedTestCallback;
import com.fendatro.smartconnect.connection.speedtest.SMCSpeedTestStats;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityCheckEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;

import app.core.aid.AidRecordManager;
import app.connection.ConnectionManager;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.device.state.ActiveInterfaceMonitor;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SMCController {
	public static final String TAG = "SMCController";
	/**
	 * Set when a speed or latency test starts, and cleared by that test's callback or by a
	 * disconnect; while it is true, startSpeedTest and startLatencySpeedTest will not start
	 * another test.
	 */
	public boolean mIsSpeedTestGoingOn = false;
	/**
	 * True while a delayed START_CHECK_RSSI_LEVEL message waits; canProceedForSpeedTest also
	 * pushes tests back while it is set.
	 */
	public boolean mIsRSSICheckGoingOn = false;

    /**
     * Message codes handled by SMCControllerHandler; the same values are used with removeMessages
     * and stored in sLastPendingMessage.
     */
    public static final int START_FULL_SPEED_TEST = 1;
    public static final int START_MINI_SPEED_TEST = 2;
    public static final int START_LATENCY_SPEED_TEST = 3;
    public static final int START_CHECK_RSSI_LEVEL = 10;
    /**
     * 60,000 ms, the delay before a test is retried while the interface monitor is busy or an RSSI
     * check is pending.
     */
    public static final int RETRY_SPEED_TEST_TIME_ON_FAIL = 1 * 60 * 1000;
    /**
     * 300,000 ms; if the last connectivity test is older than this, a speed test first runs a
     * connectivity test and waits.
     */
    public static final int TEST_CONNECTIVITY_CHECK =  5 * 60 * 1000;
    /**
     * 120,000 ms, the minimum gap between connectivity tests started by the screen turning on.
     */
    public static final int TEST_CONNECTIVITY_CHECK_SCREEN_ON =  2 * 60 * 1000;
    /**
     * Scales the stats' average rates before they are compared with the profile's speed
     * thresholds; for example, a rate of 1,024,000 becomes about 1000.
     */
    public static final double BIT_TO_KBITS =  0.000976562;
    /**
     * 3000 ms window given to the ActiveInterfaceMonitor together with the profile's in and out
     * byte thresholds.
     */
    public static final long AI_TIME_MONITOR = 3 * DateUtils.SECOND_IN_MILLIS;
    public final Context mContext;
    public final SMCSpeedTest mSMCSpeedTest;
    public boolean mIsScreenON = true;
    /**
     * Set from each connected event; USER_CONN until then, and isPerformQoECheck skips judging
     * results while it is USER_CONN.
     */
    public ConnectionTrigger mConnectionMode;
	/**
	 * Latest reported RSSI; checkForRSSIThreshold rereads it after the lag delay, so a signal that
	 * has recovered avoids the disconnect.
	 */
	public int mCurrentRSSI = 0;
    public final SMCConnectionManager mSMCConnectionManager;
	public static HandlerThread sHandlerThread;
	public ScreenEventListener mScreenEventListener;
	public static SMCControllerHandler sQoECheckHandler;
	public RssiChangedReceiver mRssiChangedReceiver;
	/**
	 * Network the tests belong to; while it is null, no test starts. A disconnect clears it.
	 */
	public SMCWiFiNetwork mSMCWiFiNetwork;
	public ISMCPreferenceProfile mPreferenceProfile;
	public static SMCController sSMCController;
    public PreferenceProfileChangeReceiver mPreferenceProfileChangeReceiver;
	public ConnectivityProgressEventListener mConnectivityProgressEventListener;
	/**
	 * Codes of delayed repeat tests, guarded by syncObj, so removePendingMessages can cancel them
	 * on disconnect or suspend.
	 */
	public static ArrayList<Integer> sPendingMessage;
	/**
	 * One test code held back because the screen was off or a connectivity test ran first; 0 means
	 * none. A later CONNECTIVITY_CHECK_PASSED event replays it.
	 */
	public static int sLastPendingMessage;
	/**
	 * Wall-clock time of the last connectivity test; it starts at 0, so the first time-based
	 * checks always pass.
	 */
	public long mLastConnectivityCheck = 0;
	public static final Object syncObj = new Object();
	/**
	 * Null when the profile turns off Wi-Fi interface monitoring. When it is set and monitoring,
	 * low RSSI switches networks at once and tests are pushed back.
	 */
	public ActiveInterfaceMonitor mAIMWiFi;

	/**
	 * Scheduling and cancelling both use this id, so scheduling again replaces the earlier job.
	 */
	public static final int CONNECTIVITY_CHECK_JOB_ID = 101;
	public static final long CONNECTIVITY_CHECK_FLEX_INTERVAL = 3 * DateUtils.MINUTE_IN_MILLIS;
	/**
	 * The job period is 7 minutes, and the job may run in the last 3 minutes of each period.
	 */
	public static final long CONNECTIVITY_CHECK_INTERVAL = 7 * DateUtils.MINUTE_IN_MILLIS;
	
	public SMCController(Context context, SMCConnectionManager mgr) {
        mContext = context;
        mSMCSpeedTest =  new SMCSpeedTest(context, false);
        mSMCConnectionManager = mgr;
        mConnectionMode = ConnectionTrigger.USER_CONN;
        mScreenEventListener = new ScreenEventListener();
        mConnectivityProgressEventListener = new ConnectivityProgressEventListener();
        mRssiChangedReceiver = new RssiChangedReceiver();
		mPreferenceProfileChangeReceiver = new PreferenceProfileChangeReceiver();
		// The pending list, handler thread and handler are static but built in this constructor.
		sPendingMessage = new ArrayList<Integer>();
        sHandlerThread = new HandlerThread("SMCController_handler");
        sHandlerThread.start();
        // Every test and RSSI message runs on this thread's looper, never on the thread that posts
        // it.
        sQoECheckHandler = new SMCControllerHandler(sHandlerThread.getLooper());
        
	    try {
		    // The profile must be loaded before startAIMWiFi, which reads it; on failure
		    // mPreferenceProfile stays null, and RSSI and QoE checks then do nothing.
		    ISMCPreferenceProfileManager profileManager = SolleVel.getSMCPreferenceProfileManager();
		    if(profileManager  != null) {
		        mPreferenceProfile = profileManager.getActive();
		    } } catch (SMCException ex) {
            ex.printStackTrace();
        }

        mAIMWiFi = startAIMWiFi();

        // Creates the shared AidRecordManager only when none exists, but initializes it with this
        // context every time.
        if (AidRecordManager.instance == null) {
            AidRecordManager.instance = new AidRecordManager();
        }
        AidRecordManager.instance.initialize(context);

        /// register all the receivers
        EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, mConnectivityProgressEventListener);
        // Below Android N, screen-on events start connectivity tests; from N on, events from the
        // periodic job do this instead.
        if(DeviceInfoUtil.getAndroidSdkVersion() < Build.VERSION_CODES.N){
            EventCenter.getInstance().subscribe(OMScreenEvent.class, mScreenEventListener);
        } else {
            EventCenter.getInstance().subscribe(OMConnectivityCheckEvent.class, new ConnectivityCheckListener());
        }
        EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, mRssiChangedReceiver);

        // Has an effect only on Android N and later.
        scheduleConnectivityCheckJob();
    }

    /**
     * Creates the instance on the first call; later calls return that instance and ignore their
     * arguments.
     */
    public static SMCController getInstance(Context context, SMCConnectionManager mgr) {
    	if(sSMCController == null){
    		sSMCController = new SMCController(context, mgr);
    	}
    	return sSMCController;
    }

    /**
     * Returns a monitor only when a profile exists, active interface monitoring is on and Wi-Fi
     * monitoring is enabled; the null result turns off monitoring-based deferral and the immediate
     * low-RSSI switch.
     */
    private ActiveInterfaceMonitor startAIMWiFi(){
        if (mPreferenceProfile != null && mPreferenceProfile.getIsActiveInterfaceMonitoring() && mPreferenceProfile.getAIMForWiFi().isEnabled()) {
            return new ActiveInterfaceMonitor(mPreferenceProfile.getAIMForWiFi().getInBytesThreshold(), mPreferenceProfile.getAIMForWiFi().getOutBytesThreshold(), AI_TIME_MONITOR);
		}
		return null;
	}
	
	/**
	 * Acts only on Wi-Fi events: connected may start a test, while disconnected, re-login and
	 * walled all tear down test state. A passed connectivity check replays the deferred test.
	 */
	private class ConnectivityProgressEventListener extends EventListener<OMConnectionProgressEvent> {
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			Logger2.debug(TAG, "OMConnectionProgressEvent " + event.connectionPhase.toString());
			if(event.connectionStatus == NetworkTransport.WIFI){
				if(event.connectionPhase == ConnectionEventType.CONNECTED){
					onWiFiNetworkConnected(event);
				}else if(event.connectionPhase == ConnectionEventType.DISCONNECTED || 
						event.connectionPhase == ConnectionEventType.RE_LOGIN ||
						event.connectionPhase == ConnectionEventType.CONNECTED_WALLED){
					onWiFiNetworkDisconnected();
				}else if(event.connectionPhase == ConnectionEventType.CONNECTIVITY_CHECK_PASSED && sLastPendingMessage != 0){
					// Replays the test that canProceedForSpeedTest held back; clearing the code
					// keeps the next passed check from replaying it again.
					sQoECheckHandler.sendEmptyMessage(sLastPendingMessage);
					sLastPendingMessage = 0;
				}
			}
		}
	} 
	
	/**
	 * Ignores the event unless the active network is Wi-Fi. A test is queued only when one of the
	 * two network flags is set, but the trigger mode is recorded either way.
	 */
	private void onWiFiNetworkConnected(OMConnectionProgressEvent event){
		Logger2.info(TAG, "Received connected event");
		SMCNetwork network = mSMCConnectionManager.getActiveNetwork();
		if(network != null && network instanceof SMCWiFiNetwork){
			mSMCWiFiNetwork = (SMCWiFiNetwork)network;
			if(mSMCWiFiNetwork.isIpassNetwork() || mSMCWiFiNetwork.getManagedQoEFlag()){
				Message msg = new Message();
				msg.what = START_MINI_SPEED_TEST;
				// False tells canProceedForSpeedTest to skip its connectivity pre-check for this
				// first test.
				msg.obj = false;
			    sQoECheckHandler.sendMessage(msg);
			}else{
				Logger2.info(TAG, "Don't perform Speed test, current network is not managed network");
			}
			// The test runs later on the handler thread, and its result is judged with the trigger
			// mode stored here.
			mConnectionMode = event.connectionDetails;
		}
	}

	/**
	 * Cancels queued repeat tests and stops profile and RSSI events; the connection-progress,
	 * screen and check listeners stay subscribed.
	 */
	public void onSuspendState() {
		removePendingMessages();
		EventCenter.getInstance().unsubscribe(mPreferenceProfileChangeReceiver);
		EventCenter.getInstance().unsubscribe(mRssiChangedReceiver);
		mAIMWiFi = null;
	}

	/**
	 * Reverses onSuspendState and rebuilds the monitor from the profile held at that moment.
	 */
	public void onResumeState() {
		EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class, mPreferenceProfileChangeReceiver);
		EventCenter.getInstance().subscribe(OMWiFiRssiEvent.class, mRssiChangedReceiver);
		mAIMWiFi = startAIMWiFi();
	}

    private void addPendingMessage(int msg){
		synchronized (syncObj) {
			sPendingMessage.add(msg);
		}
	} 

	/**
	 * Drops any pending RSSI check, queued repeat tests and the deferred code, then cancels a
	 * running test.
	 */
	private void onWiFiNetworkDisconnected(){
		if(mIsRSSICheckGoingOn) {
			sQoECheckHandler.removeMessages(START_CHECK_RSSI_LEVEL);
		}
		removePendingMessages();
		sLastPendingMessage = 0;
		mSMCWiFiNetwork = null;
		if(mIsSpeedTestGoingOn){
			mIsSpeedTestGoingOn = false;
			Logger2.info(TAG, "Received disconnect event in between Speed test");
			// The flag is cleared first, so a test can start on the next connection.
			mSMCSpeedTest.cancel();
		}
	}

	/**
	 * Removes each queued message whose code addPendingMessage recorded, then empties the list; a
	 * duplicate code only removes the same messages again.
	 */
	private void removePendingMessages(){
		synchronized (syncObj) {
			for (Integer s  : sPendingMessage) {
				sQoECheckHandler.removeMessages(s);
			}
			sPendingMessage.clear();
		}
	} 

	/**
	 * Reloads the profile and rebuilds the monitor to match it. If Wi-Fi QoE is on, no test is
	 * running and the active network is Wi-Fi, it queues a mini test. That message has no obj, so
	 * the connectivity pre-check can run.
	 */
	private class PreferenceProfileChangeReceiver extends EventListener<OMPreferenceProfileChangeEvent>{
		@Override
		public void onEvent(OMPreferenceProfileChangeEvent event) {
			try {
				Logger2.warn(TAG, "Preference profile is changed");
				ISMCPreferenceProfileManager mgr = SolleVel.getSMCPreferenceProfileManager();
				if(mgr  != null) {
					mPreferenceProfile = mgr.getActive();
					// manage existence of AIM for WiFi accordingly
					mAIMWiFi = startAIMWiFi();
					SMCNetwork network = mSMCConnectionManager.getActiveNetwork();
					if(mPreferenceProfile != null && mPreferenceProfile.getIsQoECheckWiFi() && !mIsSpeedTestGoingOn && network != null && network instanceof SMCWiFiNetwork) {
						sQoECheckHandler.sendEmptyMessage(START_MINI_SPEED_TEST);
					}
				}
			} catch (SMCException e) {
				Logger2.error(TAG, "PreferenceProfileChangeReceiver exception ", e.toString());
			}
		}
	}
	 
	/**
	 * Used from Android N on: each job run starts a connectivity test and records its time, which
	 * also restarts the 5-minute window used before speed tests.
	 */
	private class ConnectivityCheckListener extends EventListener<OMConnectivityCheckEvent>{
		@Override
		public void onEvent(OMConnectivityCheckEvent event) {
			Logger2.info(TAG, "testConnectivity on the periodic connectivity check job");
			mSMCConnectionManager.testConnectivity();
			mLastConnectivityCheck = System.currentTimeMillis();
		}
	}

	private class ScreenEventListener extends EventListener<OMScreenEvent>{
		@Override
		public void onEvent(OMScreenEvent event) {
			if(event != null)
				onScreenEvent(event.screenOn);
		}
	} 
	 
	/**
	 * The screen state gates tests: while it is off, canProceedForSpeedTest parks them in
	 * sLastPendingMessage.
	 */
	private void onScreenEvent(boolean screenON){
	    mIsScreenON = screenON;
		// For example, with the last test at t=0, screen-on at t=90,000 ms does nothing, while
		// screen-on at t=130,000 ms runs a test.
		if(mIsScreenON && System.currentTimeMillis() > (mLastConnectivityCheck +
                TEST_CONNECTIVITY_CHECK_SCREEN_ON)){
            Logger2.info(TAG, "testConnectivity onScreenEvent when " +
                    "time elapsed");
			mSMCConnectionManager.testConnectivity();
			mLastConnectivityCheck = System.currentTimeMillis();

        }
	 }
	 
	private class RssiChangedReceiver extends EventListener<OMWiFiRssiEvent>{
		@Override
		public void onEvent(OMWiFiRssiEvent event) {
			onRSSIChangeEvent(event.rssi);
		}
	} 

	 
	/**
	 * The RSSI is stored even without a profile. Below the threshold, with a network in use, it
	 * switches at once if the monitor is active, or else posts a recheck after the profile's lag
	 * time. A reading back at or above the threshold cancels a pending recheck.
	 */
	private void onRSSIChangeEvent(int level){
		mCurrentRSSI = level;
		if(mPreferenceProfile == null)
			return;

		if(mCurrentRSSI < mPreferenceProfile.getDefaultDisconnectRSSIThreshold() && mSMCWiFiNetwork != null) {
			try {
				if(mAIMWiFi != null && mAIMWiFi.monitoring) {
					Logger2.warn(TAG, String.format("Disconnecting from %s because RSSI is low", mSMCWiFiNetwork.getSsid()));
					mSMCConnectionManager.switchNetwork(ConnectionManager.SwitchReason.NONE, new Integer(24));
				} else {
					mIsRSSICheckGoingOn = true;
					// The lag is in seconds, so 10 gives 10,000 ms; each new low reading posts
					// another delayed check.
					sQoECheckHandler.sendEmptyMessageDelayed(START_CHECK_RSSI_LEVEL, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getDefaultRSSIDisconnectLagTime()));
				}
			} catch (SMCException e) {
				Logger2.error(TAG, e.toString());
			}
		}else if(mIsRSSICheckGoingOn){
			mIsRSSICheckGoingOn = false;
			sQoECheckHandler.removeMessages(START_CHECK_RSSI_LEVEL);
		}
	} 

	/**
	 * Handles every test and RSSI message on sHandlerThread, so tests start one after another.
	 */
	class SMCControllerHandler extends Handler {
		public SMCControllerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_FULL_SPEED_TEST: {
				// Full and latency tests always allow the connectivity pre-check.
				if(!canProceedForSpeedTest(msg, true)){
					break;
				}
                Logger2.info(TAG, "Start full Speed Test");
                startSpeedTest(EnumSpeedTestMode.FULL_TEST);
            }
			break;
            case START_MINI_SPEED_TEST: {
            	boolean proceed = true;
            	Object obj = msg.obj;
            	// Only a Boolean obj changes the flag; connected events send false, and other
            	// senders leave obj null, so the value stays true.
            	if(obj != null && obj instanceof Boolean){
            		proceed = ((Boolean)obj).booleanValue();
            	}
				if(!canProceedForSpeedTest(msg, proceed)){
					break;
				}
                Logger2.info(TAG, "Start mini Speed Test");
                startSpeedTest(EnumSpeedTestMode.MINI_TEST);
            }
			break;
            case START_LATENCY_SPEED_TEST: {
				if(!canProceedForSpeedTest(msg, true)){
					break;
				}
                Logger2.info(TAG, "Start latency Speed Test");
                startLatencySpeedTest();
            }
            break;
			// Runs the delayed low-RSSI check that onRSSIChangeEvent posted.
			case START_CHECK_RSSI_LEVEL: {
				Logger2.info(TAG, "checking for RSSI above than threshold or not");
				checkForRSSIThreshold();
			}
			default:
				Logger2.error(TAG, "received:", msg.what);
				break;
			}
		}
		
		/**
		 * Returns false when the test has to wait, and brings the message back in one of three
		 * ways.
		 */
		private boolean canProceedForSpeedTest(Message msg, boolean needToQueueMsg){
				// Screen off: the code waits in sLastPendingMessage until a later
				// connectivity-check-passed event.
				if(!mIsScreenON){
					sLastPendingMessage = msg.what;
					return false;
				}
	
				// Example: if the last connectivity test was 6 minutes ago, a new one runs and
				// this test waits for its pass event; if it was 4 minutes ago, the test continues.
				if(needToQueueMsg && System.currentTimeMillis() > (mLastConnectivityCheck + TEST_CONNECTIVITY_CHECK)){
                    Logger2.info(TAG, "testConnectivity before running speed test");
	            	mSMCConnectionManager.testConnectivity();
            		mLastConnectivityCheck = System.currentTimeMillis();
            		sLastPendingMessage = msg.what;
            		return false;	
            	}

	            // While the interface carries traffic or an RSSI check waits, the same code is
	            // posted again after 60 s.
	            if((mAIMWiFi != null && mAIMWiFi.monitoring) 
	            		|| mIsRSSICheckGoingOn){
	            	sQoECheckHandler.sendEmptyMessageDelayed(msg.what, RETRY_SPEED_TEST_TIME_ON_FAIL);
                    Logger2.info(TAG, "Active interface is busy defer Speed Test for time being");
	            	return false;	
            	}
			return true;
		}
	} 

	/**
	 * Sets the target network, then queues a mini test with no obj, so the connectivity pre-check
	 * can run first.
	 */
	public void triggerQoECheck(SMCWiFiNetwork smcNetwork){
		Logger2.info(TAG, "Trigger QoE check on the current network ", smcNetwork.getSsid());
	    mSMCWiFiNetwork = smcNetwork;
		sQoECheckHandler.sendEmptyMessage(START_MINI_SPEED_TEST);
	}
	
	/**
	 * Does nothing while a test runs or no network is set; ComputeSpeedTestResult clears the flag.
	 */
	private void startSpeedTest(EnumSpeedTestMode testMode){
		if(mIsSpeedTestGoingOn || mSMCWiFiNetwork == null)
			return;
		mIsSpeedTestGoingOn = true;
	    mSMCSpeedTest.startTest(new ComputeSpeedTestResult(), testMode);
	}
	
	private void startLatencySpeedTest(){
		if(mIsSpeedTestGoingOn || mSMCWiFiNetwork == null)
			return;
		mIsSpeedTestGoingOn = true;
	    mSMCSpeedTest.startLatencyTest(new ComputeLatencySpeedTestResult());
	}

	/**
	 * Handles mini and full tests; states other than the two compared here leave the in-progress
	 * flag set.
	 */
	private class ComputeSpeedTestResult implements ISMCSpeedTestCallback {

		@Override
		public void onNotify(SMCSpeedTestStats stats) {
			String state = stats.getState();
			// Any report clears the deferred code, so a stale one is never replayed after this
			// test.
			sLastPendingMessage = 0;
			if(state.equals("com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED")) {
				mIsSpeedTestGoingOn = false;
                Logger2.info(TAG, "Speed test completed");
				onSpeedTestCompleted(stats, true);
			}else if (state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")) {
				mIsSpeedTestGoingOn = false;
				/// evaluate partial speed test results if a latency was measured
				if(stats.getLatency() > 0){
					onSpeedTestCompleted(stats, false);
				}else{
                    Logger2.info(TAG, "Speed test failed");
				}
			}
		}
	} 

	/**
	 * Judges latency results only when complete; on failure it starts a connectivity test and
	 * schedules no repeat test.
	 */
	private class ComputeLatencySpeedTestResult implements ISMCLatencyTestCallback {

		@Override
		public void onNotify(SMCLatencyTestStats stats) {
			sLastPendingMessage = 0;
			String state = stats.getState();
			
			if(state.equals("com.iPass.OpenMobile.LATENCY_TEST_COMPLETED")){
				mIsSpeedTestGoingOn = false;
                Logger2.info(TAG, "latency Speed test completed");
			    onLatencySpeedTestCompleted(stats);
			}else if(state.equals("com.iPass.OpenMobile.CONNECTION_TEST_FAILED")){
				mIsSpeedTestGoingOn = false;
                Logger2.info(TAG, "Speed test failed, check connectivity");
				mSMCConnectionManager.testConnectivity();				
			}
		}
	} 
	
	/**
	 * Runs after the lag delay and compares the latest RSSI, not the reading that scheduled this
	 * check.
	 */
	private void checkForRSSIThreshold(){
		mIsRSSICheckGoingOn = false;

		if(mPreferenceProfile != null && mCurrentRSSI < mPreferenceProfile.getDefaultDisconnectRSSIThreshold()){
	        try {
	        	if(mSMCWiFiNetwork != null) {
                    Logger2.warn(TAG, String.format("Disconnecting from %s because RSSI is low", mSMCWiFiNetwork.getSsid()));
	        		mSMCConnectionManager.switchNetwork(ConnectionManager.SwitchReason.NONE, new Integer(23));
	        	}
	        } catch (SMCException e) {
	        	Logger2.error(TAG, e.toString());
	        }
		}else{
            Logger2.info(TAG, String.format("RSSI is above than threshold currently = %d", mCurrentRSSI));
		}
	} 
	
	/**
	 * Disconnects only when the screen is on and latency exceeds the threshold; otherwise it
	 * schedules the next latency test.
	 */
	private void onLatencySpeedTestCompleted(SMCLatencyTestStats stats){
		SMCNetwork network = mSMCConnectionManager.getActiveNetwork();
		if(network != null && network instanceof SMCWiFiNetwork){
			mSMCWiFiNetwork = (SMCWiFiNetwork)network;
			if(!isPerformQoECheck(mSMCWiFiNetwork, mConnectionMode)){
				return;
			}
	        try {
                Logger2.info(TAG, "Latency Speed test stats ::", Float.toString(stats.getLatency()));

                if (mPreferenceProfile != null) {
					SMCQoEParams qoeParam = mPreferenceProfile.getQoEWiFiParam();
                    if (mPreferenceProfile.getIsQoECheckWiFi() && qoeParam != null) {
						// Example: with a threshold of 200 and a latency of 250.5, the network is
						// dropped when the screen is on; with the screen off it is kept and tested
						// again.
						if (mIsScreenON && mPreferenceProfile.getQoEWiFiParam().getLatencyThreshold() < stats.getLatency()) {
                            Logger2.info(TAG, String.format("QoE failed on current network because required latency= %d is better quality than actual latency= %.01f disconnecting from network=%s", qoeParam.getLatencyThreshold(), stats.getLatency(), (mSMCWiFiNetwork != null ? mSMCWiFiNetwork.getSsid() : "")));
							mSMCConnectionManager.disconnect(mSMCWiFiNetwork, true, new Integer(21));


						}else {
                            Logger2.info(TAG, "Current network pass QoE threshold or screen off");
	                        // The interval is in seconds; 300 gives 300,000 ms, and 0 or less
	                        // stops repeat testing.
	                        if(mPreferenceProfile.getQoECheckIntervalWiFi() > 0){
	                        	addPendingMessage(START_LATENCY_SPEED_TEST);
						        sQoECheckHandler.sendEmptyMessageDelayed(START_LATENCY_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi()));
	                        }
					    }
                    } else {
                        Logger2.info(TAG, "QoE check is not enabled for this preference profile");
				    }
                } else{
                    Logger2.warn(TAG, "Preference profile doesn't exist");
                }
	        } catch (SMCException e) {
                Logger2.warn(TAG, e.toString());
            }
		}
	} 

	/**
	 * Returns false for a non-null network that is not auto-connectable and not managed, or that
	 * was user-started, or that is preferred and not managed; a null network gives true.
	 */
	public static boolean isPerformQoECheck(SMCWiFiNetwork network, ConnectionTrigger triggerMode){
	    boolean isPerformQoECheck = true;
		if(network != null && ((!network.isAutoConnectable() && !network.getManagedQoEFlag()) || 
				triggerMode == ConnectionTrigger.USER_CONN || (network.getPreferredFlag() && !network.getManagedQoEFlag()))){
            Logger2.info(TAG, String.format("Don't perform QoE check because current network is user initiated or preferred network, having managed = %b", network.getManagedQoEFlag()));
	        isPerformQoECheck = false;
		}
		return isPerformQoECheck;
	}

	/**
	 * Re-reads the active network, since it may have changed during the test; the result is
	 * disconnect, pass with a repeat test, or nothing when QoE is off.
	 */
	private void onSpeedTestCompleted(SMCSpeedTestStats stats, boolean isTestComplete){
		SMCNetwork network = mSMCConnectionManager.getActiveNetwork();
		if(network != null && network instanceof SMCWiFiNetwork){
			mSMCWiFiNetwork = (SMCWiFiNetwork)network;
			if(!isPerformQoECheck(mSMCWiFiNetwork, mConnectionMode)){
				return;
			}
	        try {
                Logger2.info(TAG, "Speed test stats ::", stats.toString());
                if (mPreferenceProfile != null) {
                    SMCQoEParams qoeParam = mPreferenceProfile.getQoEWiFiParam();
                    if (mPreferenceProfile.getIsQoECheckWiFi() && qoeParam != null) {
				        double downloadSpeedStat = BIT_TO_KBITS * stats.getAverageDownloadRate();
					    double uploadSpeedStat = BIT_TO_KBITS * stats.getAverageUploadRate();
                        // Only partial results check the average RTT; for example, a threshold of
                        // 200 with an average of 210 disconnects.
                        if (!isTestComplete && qoeParam.getLatencyThreshold() <= stats.getAverageRttTime()) {
                            Logger2.info(TAG, String.format("QoE failed on current network because required latency= %d is better quality than actual average latency= %.01f disconnecting from network=%s", qoeParam.getLatencyThreshold(), stats.getAverageRttTime(), (mSMCWiFiNetwork != null ? mSMCWiFiNetwork.getSsid() : "")));

                            mSMCConnectionManager.disconnect(mSMCWiFiNetwork, true, new Integer(21));

                        } else if (qoeParam.getLatencyThreshold() >= stats.getLatency() &&
                                (downloadSpeedStat >= qoeParam.getDownloadSpeedThreshold() ||  uploadSpeedStat >= qoeParam.getUploadSpeedThreshold())){
                            Logger2.info(TAG, "Current network pass QoE threshold");
	                        if(mPreferenceProfile.getQoECheckIntervalWiFi() > 0){
		                        // The next test follows the profile's Wi-Fi mode, which may differ
		                        // from the test just run.
		                        switch (mPreferenceProfile.getSpeedTestModeOnWiFi()) {
		                            case MINI_TEST:
		                                addPendingMessage(START_MINI_SPEED_TEST);
		                                sQoECheckHandler.sendEmptyMessageDelayed(START_MINI_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi()));
		                                break;
		                            case FULL_TEST:
		                                addPendingMessage(START_FULL_SPEED_TEST);
		                                sQoECheckHandler.sendEmptyMessageDelayed(START_FULL_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi()));
		                                break;
		                            case LATENCY_ONLY:
		                                addPendingMessage(START_LATENCY_SPEED_TEST);
		                                sQoECheckHandler.sendEmptyMessageDelayed(START_LATENCY_SPEED_TEST, TimeUnit.SECONDS.toMillis(mPreferenceProfile.getQoECheckIntervalWiFi()));
		                                break;
		                            default:
			                            Logger2.warn(TAG, "Unknown Speed test mode");
		                        }
	                        }
                        }else {
                            Logger2.info(TAG, String.format("QoE failed on current network because required latency= %d, downloadRate=%d, uploadRate=%d  is better quality than actual latency= %.01f, downloadRate=%.01f, uploadRate=%.01f disconnecting from network= %s", qoeParam.getLatencyThreshold(), qoeParam.getDownloadSpeedThreshold(),qoeParam.getUploadSpeedThreshold(), stats.getLatency(), downloadSpeedStat, uploadSpeedStat, (mSMCWiFiNetwork != null ? mSMCWiFiNetwork.getSsid() : "")));
                            // Reached when latency exceeds the threshold or both rates fall short.
                            mSMCConnectionManager.disconnect(mSMCWiFiNetwork, true, new Integer(21));
                        }
                    }else{
                        Logger2.info(TAG, "QoE check is not enabled for this preference profile or this network");
				    }
                }else{
                    Logger2.warn(TAG,"Preference profile doesn't exist");
				}
	        } catch (SMCException e) {
	        	Logger2.warn(TAG,e.toString());
	        }
		}
	} 
	
	/**
	 * Jobs exist only from Android N on, so earlier versions have nothing to cancel.
	 */
	public void cancelConnectivityCheckJob() {
		if(DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
			JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.cancel(CONNECTIVITY_CHECK_JOB_ID);
		}
	}
	
	public void scheduleConnectivityCheckJob() {
		if(DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
			ComponentName serviceName = new ComponentName(mContext, ConnectivityCheckService.class);
			JobInfo.Builder builder = new JobInfo.Builder(CONNECTIVITY_CHECK_JOB_ID, serviceName);
			// Persisted, so the job stays scheduled across device restarts.
			builder.setPersisted(true);
			builder.setRequiresCharging(false);
			if(DeviceInfoUtil.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
				builder.setPeriodic(CONNECTIVITY_CHECK_INTERVAL, CONNECTIVITY_CHECK_FLEX_INTERVAL);
			} else {
				builder.setPeriodic(CONNECTIVITY_CHECK_INTERVAL);
			}
			JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			int resultCode = scheduler.schedule(builder.build());
			// Check if the job is successfully scheduled
			if (resultCode == JobScheduler.RESULT_SUCCESS) {
				Logger2.info(TAG,"Connectivity Check job scheduled!");
			} else {
				Logger2.error(TAG,"Fail to Schedule Connectivity Check job!");
			}
		}
	}
}
