/*
 * Drives hotspot authentication through a library object, with results flowing back to the rest of
 * the app as local broadcasts. Login and logout each run on one shared background thread. The
 * library reports progress through local broadcasts, which a receiver maps to numeric state codes
 * and posts to a main-looper handler. That handler stops or replaces the timeout timer, confirms
 * failures with a connectivity test and rebroadcasts a DSLoginStatus result. State shared across
 * threads includes the static handler and loginAborted flag, lastResult, authTimer and threadTask.
 * The constructor must build the library object and the handler before it registers the receiver,
 * because the receiver uses both.
 */
package app.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvirio.hotspot.core.SSID;
import com.cytaren.ds.OMDSHotspot;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;

import auth.AuthTimeout;
import auth.HotspotHelper;
import app.config.DsPreferences;
import app.demeter.RecordUtils;
import app.device.state.NamedThread;
import app.device.state.Stopwatch;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import openmobile.session.amiontest.AmIOnTester;
import app.wlan.types.NetworkTransport;

/**
 * Drives DS hotspot login, logout and TC acceptance and broadcasts
 * the DSLoginStatus results.
 */
public class DSHelper implements HotspotHelper {

    private static final String logTag = "OM.DSHelper";
    /**
     * Lazily created by getInstance; the constructor is public, and each construction also
     * replaces the static handler.
     */
    public static DSHelper instance;
    /**
     * Timer created with 40 as its argument by startAuthenticationTimer; null when no timer runs,
     * and only created or cleared while DS is registered.
     */
    public AuthTimeout authTimer;
    /**
     * Failure code saved by AuthResultCallback so that ConnectivityCallback, which runs later, can
     * broadcast it when the test does not report CONNECTED.
     */
    public int lastResult;

    /**
     * While true, AuthResultCallback drops every message; doHotspotLogin resets it to false at the
     * start of each attempt.
     */
    public static boolean loginAborted  = false;

    /**
     * Main-looper handler: what=1 messages from HotspotReceiver and what=3 messages from
     * onAuthTimeout are both processed on the main thread in arrival order.
     */
    public static Handler handler;
    // DS library object instance
    public OMDSHotspot hotspot;

    // thread to run login and logout routines
    public NamedThread threadTask;
    public Context context = null;

    /**
     * Registered in the constructor; turns library login broadcasts into state codes and handler
     * messages.
     */
    public HotspotReceiver ifmanRcv;
    /**
     * Synchronized so concurrent first calls build only one helper; the context from the first
     * call is kept and later contexts are ignored.
     */
    public static synchronized DSHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DSHelper(context);
        }
        return instance;
    }

    /**
     * Static, but works on the given helper: reads the current Wi-Fi connection, asks the library
     * for that network's TC text, and if text comes back broadcasts it with the given state and
     * stops the timer. With no Wi-Fi service, no connection info or null text nothing is broadcast
     * and the timer keeps running.
     */
    public static void sendTcMessage(DSHelper dsh, int state) {
        WifiManager wfm = (WifiManager) dsh.context.getSystemService(Context.WIFI_SERVICE);
        if (wfm == null) {
            return;
        }
        WifiInfo wi = wfm.getConnectionInfo();
        if (wi == null) {
            return;
        }
        SSID ssid = new SSID(wi);
        // call get TC
        ConnectionLogger.info(logTag, "Getting TC for SSID=", wi.getSSID(), " and bssid=", wi.getBSSID());
        // The SSID bytes and the BSSID select which network's TC text is requested.
        String tcMessage = dsh.hotspot.hotspotGetTC(ssid.getBytes(), ssid.getBssid());
        ConnectionLogger.info(logTag, "TCMessage=", tcMessage);
        if (tcMessage != null) {
            ConnectionLogger.info(logTag, "TC =" , tcMessage);
            dsh.broadcastTcLoginMessage(state, tcMessage);
            dsh.stopAuthenticationTimer();
        }
    }

    /**
     * Uses the same DSLoginStatus action as broadcastLoginStatus but carries a tcmessage extra
     * instead of a sequence extra, so receivers tell the two apart by the extras present.
     */
    private void broadcastTcLoginMessage(int result, String TCMsg) {

        Intent loginStatusIntent = new Intent();
        loginStatusIntent.setAction("com.iPass.intent.DSLoginStatus");
        loginStatusIntent.putExtra("results", result);
        loginStatusIntent.putExtra("tcmessage", TCMsg);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(loginStatusIntent);
    }

    /**
     * Starts an asynchronous AmIOnTester run with arguments 12 and 20; the outcome arrives later
     * in ConnectivityCallback, not in this method.
     */
    public final void checkConnectivity() {
        AmIOnTester test = new AmIOnTester();
        AmIOnTester.TestCallback cb = this.new ConnectivityCallback();
        test.listener = cb;
        test.testConnection(context, 12, 20);
    }

    /**
     * After reinitialising the library, reads eight encoded registration values and sends them in
     * one bundle under DSRegData_Available, the action RegDataReceiver waits for. If the library
     * is not initialised nothing is broadcast, so a waiting receiver gets no reply.
     */
    public final void retrieveRegData() {
        ConnectionLogger.info(logTag, "retrieveRegData called");
        if (!isInitialized()) {
            ConnectionLogger.error(logTag, "retrieveRegData: DS library was not initialized");
            return;
        }
        // Only logs; the retrieval that follows is the same on 32-bit and 64-bit devices.
        if (hotspot.is64Bit()) {
            ConnectionLogger.info(logTag, "retrieving DS registration data on 64bit device.");
        }

        // The library is reinitialised with the stored context before each call sequence, as in
        // the upload and disconnect tasks.
        hotspot.reinitHotspot(context);

        String uuid = hotspot.hotspotUuidEncoded();
        String sig = hotspot.hotspotSigEncoded();
        String encKey = hotspot.hotspotEncKeyStrEncoded();
        String key = hotspot.hotspotKeyStrEncoded();
        String type = hotspot.hotspotTypeStrEncoded();
        String model = hotspot.hotspotModelEncoded();
        String country = hotspot.hotspotCountryCodeEncoded();
        String locale = hotspot.hotspotLocaleEncoded();

        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("sig", sig);
        bundle.putString("enckey", encKey);
        bundle.putString("key", key);
        bundle.putString("type", type);
        bundle.putString("model", model);
        bundle.putString("country", country);
        bundle.putString("locale", locale);

        Intent intent = new Intent();
        intent.setAction("com.iPass.intent.DSRegData_Available");
        intent.putExtras(bundle);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        ConnectionLogger.info(logTag, "retrieveRegData Done");
    }

    /**
     * The handler and the library object are created before the receiver is registered, since
     * HotspotReceiver uses both as soon as broadcasts arrive.
     */
    public DSHelper(Context applicationContext) {

        context = applicationContext;

        // Connection progress events reach onConnectionEvent through ConnectionEventListener.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, this.new ConnectionEventListener());
        hotspot = new OMDSHotspot(context);
        handler = new Handler(Looper.getMainLooper(), new AuthResultCallback());
        ifmanRcv = this.new HotspotReceiver();
        ifmanRcv.register();
        RecordUtils.logInfo(logTag, "initialized DSHelper");
    }

    /**
     * Runs on its own thread, started by onConnectionEvent when Wi-Fi connects; triggers the
     * library log upload, then broadcasts DSUploadLog with a bundle holding a log entry.
     */
    private class HotspotLogUploader implements Runnable {
        public void run() {
            ConnectionLogger.info(logTag, "calling uploadlog");
            if (!isInitialized()) {
                ConnectionLogger.info(logTag, "HotSpot is not initialized");
                return;
            }

            hotspot.reinitHotspot(context);

            hotspot.hotspotUploadLogs(); String log = null;

            Bundle bundle = new Bundle();
            bundle.putString("log", log);

            Intent intent = new Intent();
            intent.setAction("com.iPass.intent.DSUploadLog");
            intent.putExtras(bundle);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            ConnectionLogger.info(logTag, "uploadlog Done");
        }
    }

    /**
     * Logout task run on threadTask; after the library disconnect returns it broadcasts
     * DSLogoutStatus with no extras, and if the library is not initialised it returns without any
     * broadcast.
     */
    private class HotspotDisconnector implements Runnable {
        public void run() {
            ConnectionLogger.info(logTag, "calling disconnect");
            if (!isInitialized()) {
                ConnectionLogger.info(logTag, "HotSpot is not initialized");
                return;
            }

            hotspot.reinitHotspot(context);

            hotspot.hotspotDisconnect();

            Intent intent = new Intent();
            intent.setAction("com.iPass.intent.DSLogoutStatus");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            ConnectionLogger.info(logTag, "diconnect done");
        }
    }

    /**
     * Login task run on threadTask by login(); the return value of doHotspotLogin is discarded
     * because results arrive through broadcasts and the handler.
     */
    private class DnsUpdater implements Runnable {
        public void run() {
            ConnectionLogger.info(logTag, "calling DSService doHotspotLogin()");
            doHotspotLogin();
        }
    }

    /**
     * what=1 carries a state code from HotspotReceiver in arg1 and a sequence number in obj;
     * what=3 comes from onAuthTimeout. Success codes are broadcast directly, and any other code is
     * saved in lastResult and first checked against a connectivity test.
     */
    class AuthResultCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message acktimerMsg) {
            // Returning true marks the message handled even when it is dropped.
            if (loginAborted) {
                return true;
            }
            try {
                ConnectionLogger.info(logTag, "DSAuthResultCallBack enter");
                int what = acktimerMsg.what;
                int result = acktimerMsg.arg1;
                switch(what) {
                // A library result arrived, so the timeout no longer applies.
                case 1:
                    // hotspot login state result
                    stopAuthenticationTimer();
                    break;
                // The result becomes 18101 whatever arg1 held, so a timeout always takes the
                // failure path.
                case 3:
                    // authentication timeout alarm, failed
                    result = 18101;
                    break;
                // Unknown what values still run the code below, using arg1 as the result.
                default:
                    ConnectionLogger.info(logTag, String.format("unknown message received = %d", what));
                }

                // Example: LOGIN_NONE_REQUIRED becomes state 52, which isSuccessResult accepts, so
                // it is broadcast at once with its sequence; LOGIN_FAILED becomes 100, which is
                // stored and followed by a connectivity test.
                if (isSuccessResult(result)) {
                    long dmtrSeqNum = 0;
                    try {
                        // obj is a Long only in messages built by handleHotspotState, where the
                        // long sequence is autoboxed; timeout messages have a null obj and keep
                        // sequence 0.
                        if (acktimerMsg.obj != null &&
                                acktimerMsg.obj instanceof Long) {
                            dmtrSeqNum = (Long)acktimerMsg.obj;
                        }
                    } catch (Exception e) {
                        ConnectionLogger.error(logTag, e.getMessage());
                    }

                    broadcastLoginStatus(result, dmtrSeqNum);
                } else {
                    // Saved before the test starts so ConnectivityCallback can report it if the
                    // device turns out to be offline.
                    lastResult = result;
                    checkConnectivity();
                }

                // first connection: persist that this attempt succeeded
                if (isSuccessResult(result) && DsPreferences.getInstance(context).isDsFirstConnection()) {
                    ConnectionLogger.info(logTag,"DS first connect attempt done with SUCCESS");
                    // Clearing first_connection ends the allowance that lets login, logout and
                    // acceptTc proceed before registration; only a success result clears it, and
                    // commit writes synchronously.
                    SharedPreferences.Editor editor = DsPreferences.getInstance(context).preferences.edit();
                    editor.putBoolean("first_connection", false);
                    editor.commit();
                }
                ConnectionLogger.info(logTag, String.format("DSAuthResultCallBack exit message=%d result=%d", acktimerMsg.what, result));
            } catch (Exception e) {
                // Any exception is logged and the message still counts as handled.
                ConnectionLogger.error(logTag, e);
            }
            return true;
        }
    }

    /**
     * Codes 50 through 53 count as success; every other value, including 18101, 100 and 102, is a
     * failure.
     */
    public final boolean isSuccessResult(int result) {
        switch (result) {
        case 50:
        case 51:
        case 52:
        case 53:
            return true;
        }
        return false;
    }


    /**
     * Switches on the ordinal of connectionPhase, so only the phase at ordinal 33 is acted on and
     * reordering that enum changes which phase triggers the upload. Each Wi-Fi connection with an
     * initialised library starts a new uploader thread.
     */
    public void onConnectionEvent(OMConnectionProgressEvent event) {
        int cPhase = event.connectionPhase.ordinal();
        switch(cPhase) {
        case 33: // connected
            if (event.connectionStatus == NetworkTransport.WIFI) {
                RecordUtils.logInfo(logTag, "connected to WIFI network, calling DSService uploadlog");
                if (isInitialized() == false) {
                    ConnectionLogger.info(logTag, "HotSpot is not initialized");
                    return;
                }

                NamedThread uploadlog = new NamedThread(new HotspotLogUploader());
                uploadlog.start();
            } else {
                RecordUtils.logInfo(logTag, "connected to network type other than Wi-Fi");
            }
            break;
        }
    }

    /**
     * False when the library object is null or reports itself uninitialised; login, logout,
     * acceptTc, retrieveRegData and the worker tasks check it first.
     */
    public boolean isInitialized() {
        return (hotspot != null) && (hotspot.isHotSpotInitialized());
    }

    /**
     * Ends the failure path: if the test reports CONNECTED the login is broadcast as 50 despite
     * the failure code, otherwise lastResult is broadcast. The sequence is always 0 here and
     * correlationId is not read.
     */
    private class ConnectivityCallback implements AmIOnTester.TestCallback {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus status, int correlationId) {
            int result;
            if (status == AmIOnTester.AmIOnStatus.CONNECTED) {
                ConnectionLogger.info(logTag, "login fail connectivity check amIon result: CONNECTED");
                result = 50;
            } else {
                ConnectionLogger.info(logTag, "login fail connectivity check amIon result: Not connected");
                result = lastResult;
            }
            broadcastLoginStatus(result, 0);
        }
    }

    /**
     * Final step for login and TC results; receivers read the results and sequence extras.
     */
    public void broadcastLoginStatus(int result, long dmtrSeqNum) {
        Intent loginStatusIntent = new Intent();
        loginStatusIntent.setAction("com.iPass.intent.DSLoginStatus");
        loginStatusIntent.putExtra("results", result);
        loginStatusIntent.putExtra("sequence", dmtrSeqNum);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(loginStatusIntent);
    }

    /**
     * Sent only for state 90 (LOGIN_STARTED), which bypasses the handler and so neither stops nor
     * restarts the timer.
     */
    public final void broadcastLoginStarted(long dmtrSeqNum) {
        Intent loginStartedIntent = new Intent();
        loginStartedIntent.setAction("com.iPass.intent.DS.login_started");
        loginStartedIntent.putExtra("sequence", dmtrSeqNum);
        LocalBroadcastManager.getInstance(context).sendBroadcast(loginStartedIntent);
    }

    /** Executes a DS login.
     *
     */
    public int login() {

        // Returns at once; the code only says whether a background login was started. 153 means
        // the library is not initialised and 151 means neither registered nor first connection,
        // and both are also broadcast. 255 means a login or logout thread is still alive, with no
        // broadcast. 50 means started.
        if (!isInitialized()) {
            ConnectionLogger.info(logTag, "HotSpot is not initialized");
            broadcastLoginStatus(153, 0);
            return 153;
        }
        else {
            // Unregistered devices may still log in while first_connection is true;
            // AuthResultCallback clears it after the first success.
            if(!DsPreferences.getInstance(context).isDsRegistered() && !DsPreferences.getInstance(context).isDsFirstConnection()) {
                ConnectionLogger.error(logTag, "DSService registration pending, login aborted");
                broadcastLoginStatus(151, 0);
                return 151;
            }
        }
        // threadTask is shared with logout, so a running login also blocks a logout and the
        // reverse.
        if(threadTask != null && threadTask.isAlive()) {
            ConnectionLogger.error(logTag, "DSService thread in use, login aborted");
            return 255;
        }
        threadTask = new NamedThread(new DnsUpdater());
        threadTask.start();
        return 50;
    }

    /**
     * Runs on threadTask. Clears loginAborted and starts the timeout before the blocking library
     * login, so the timer covers the whole attempt. Returns the library's code, or -1 if an
     * exception was thrown.
     */
    public final int doHotspotLogin() {
        int ret = -1;
        try {
            ConnectionLogger.debug(logTag, "doHotspotLogin entry");
            WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            loginAborted  = false;
            // Skipped inside startAuthenticationTimer when DS is not registered, so
            // first-connection logins run without a timeout.
            startAuthenticationTimer();
            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();
            ret = hotspot.hotspotLogin(wfm);
            ConnectionLogger.debug(logTag, "doHotspotLogin Exit");
        } catch (Exception e) {
            ConnectionLogger.error(logTag, e);
        }
        return ret;
    }

    /** Executes a DS logout.
     *
     */
    public final int logout() {

        // Same guards and codes as login, except that starting the task returns 20 and the task
        // disconnects instead of logging in.
        if (!isInitialized()) {
            ConnectionLogger.error(logTag, "_dsHotspot not initialized, login aborted");
            broadcastLoginStatus(153, 0);
            return 153;
        }
        else {
            if(!DsPreferences.getInstance(context).isDsRegistered() && !DsPreferences.getInstance(context).isDsFirstConnection()) {
                ConnectionLogger.error(logTag, "DSService registration pending, logout aborted");
                broadcastLoginStatus(151, 0);
                return 151;
            }
        }

        if(threadTask!= null && threadTask.isAlive()) {
            ConnectionLogger.error(logTag, "DSService thread in use, logout aborted");
            return 255;
        }

        threadTask = new NamedThread(new HotspotDisconnector());
        threadTask.start();
        return 20;
    }

    /**
     * Maps the six library login actions to state codes and routes them: started goes to
     * broadcastLoginStarted, TC acceptance to sendTcMessage, and all others to the handler.
     */
    public class HotspotReceiver extends BroadcastReceiver {

        public void register(){
            IntentFilter filter = new IntentFilter();
            String loginStarted    = "com.ixvirio.hotspot.LOGIN_STARTED";
            String loginFailed     = "com.ixvirio.hotspot.LOGIN_FAILED";
            String loginNoAccount  = "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
            String loginNotNeeded  = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
            String loginSuccess    = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
            String loginNeedTcAccept = "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";

            // Add DS hotspot broadcast actions to the filter.
            filter.addAction(loginStarted);
            filter.addAction(loginFailed);
            filter.addAction(loginNoAccount);
            filter.addAction(loginNotNeeded);
            filter.addAction(loginSuccess);
            filter.addAction(loginNeedTcAccept);

            // Registered with the local manager, so only broadcasts sent through this app's
            // LocalBroadcastManager arrive here.
            LocalBroadcastManager.getInstance(context).registerReceiver(this,filter);
        }
        /**
         * Exceptions are caught both here and in handleIntent, so a bad intent is logged rather
         * than propagated out of the receiver.
         */
        @Override
        public void onReceive(Context context,Intent intent) {
            try {
                handleIntent(context, intent);
            } catch (Exception e) {
                ConnectionLogger.error(logTag, "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
            }
        }

        public final void handleIntent(Context ctx, Intent intent) {
            try{
                ConnectionLogger.info(logTag, "recieved intent:"+intent.getAction());
                dispatchIntent(ctx, intent);
            } catch (Exception e) {
                ConnectionLogger.error(logTag, "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
                ConnectionLogger.error(logTag, e.getMessage());
            }
        }
        /**
         * Intents must name this app's package unless they are screen-on, otherwise they are
         * ignored. Example: LOGIN_SUCCESSFUL with the package set to this app maps to 50, while
         * the same action with no package is dropped before mapping.
         */
        public final void dispatchIntent(Context ctx, Intent intent){

            String packageName = intent.getPackage();

            int stateCode;

            if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON) &&
                    (packageName == null || !packageName.equals(ctx.getPackageName()))) {
                ConnectionLogger.info(logTag, String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
                return;
            }

            String action = intent.getAction();

            if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
                stateCode = 90;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
                stateCode = 100;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
                stateCode = 102;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
                stateCode = 52;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
                stateCode = 50;
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")){
                stateCode = 106;
            } else {
                // Actions outside the six are dropped, so screen-on intents that pass the package
                // check still end here.
                return;
            }
            handleHotspotState(stateCode, intent);
        }

        /**
         * Reads the library sequence number for codes 52, 90, 50 and 102, while 100 and 106 keep
         * sequence 0. The sequence travels in msg.obj to AuthResultCallback, or as the argument of
         * broadcastLoginStarted.
         */
        public final void handleHotspotState(int stateCode,Intent intent){
            try{

                long dmtrSeqNum = 0;

                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                SSID _ssid = null;
                // The SSID object is built only for logging and only when both extras are present;
                // otherwise null is logged.
                if(ssid != null && bssid != null) {
                    _ssid= new SSID(ssid);
                    _ssid.toString();
                }

                ConnectionLogger.info(logTag, "handleHotspotState: ssid="+ssid+"; bssid="+bssid);

                switch(stateCode) {

                case 52: // login none required
                    dmtrSeqNum = hotspot.hotspotGetSequence();
                    ConnectionLogger.info(logTag, "LOGIN_NONE_REQUIRED", _ssid, context);
                    break;

                case 90: // login started
                    dmtrSeqNum = hotspot.hotspotGetSequence();
                    break;

                case 50: // login successful
                    dmtrSeqNum = hotspot.hotspotGetSequence();
                    ConnectionLogger.info(logTag, "LOGIN_SUCCESSFUL", _ssid, context);
                    break;

                case 102: // login no account
                    dmtrSeqNum = hotspot.hotspotGetSequence();
                    ConnectionLogger.info(logTag, "LOGIN_NO_ACCOUNT", _ssid, context);
                    break;

                case 100: // login failed
                    ConnectionLogger.info(logTag, "LOGIN_FAILED", _ssid, context);
                    break;

                case 106: // login needs TC accept
                    // Need to handle this separately
                    // Calling sendTcMessage will call get TC and send the appropriate DS:LOGIN_STATUS broadcast with result as DS_CONNECT_NEED_TC_ACCEPT
                    ConnectionLogger.info(logTag, "DS_CONNECT_NEED_TC_ACCEPT", _ssid, context);
                    break;
                }

                if (stateCode == 90) {
                    broadcastLoginStarted( dmtrSeqNum );
                } else if (stateCode == 106) {
                    // 106 becomes the state of the TC broadcast, and the timer is stopped only if
                    // TC text is returned.
                    sendTcMessage(DSHelper.this, stateCode);
                } else {
                    // Codes 50, 52, 100 and 102 reach AuthResultCallback as what=1, which stops
                    // the timer; 50 and 52 are broadcast directly, while 100 and 102 trigger the
                    // connectivity test.
                    Message msg = new Message();
                    msg.what = 1;   // just to differentiate from callback use
                    msg.arg1 = stateCode;
                    msg.obj = dmtrSeqNum;
                    handler.sendMessage(msg);
                }
            } catch(Exception e) {
                ConnectionLogger.error(logTag, e.getMessage());
            }
        }

    }

    /** Executes a DS TC Accept.
     *
     */
    public int acceptTc() {
        // Uses the same guards as login, then asks the library to accept TC for the current
        // network and on success calls login() again, ignoring its result. Otherwise returns 50,
        // including when there is no connection info, when acceptance fails (which broadcasts 100)
        // and when an exception is thrown.
        try {

            if (!isInitialized()) {
                ConnectionLogger.error(logTag, "_dsHotspot not initialized, set tc aborted");
                broadcastLoginStatus(153, 0);
                return 153;
            }
            else {
                if(!DsPreferences.getInstance(context).isDsRegistered() && !DsPreferences.getInstance(context).isDsFirstConnection()) {
                    ConnectionLogger.error(logTag, "DSService registration pending, setNetworkTCAccepted aborted");
                    broadcastLoginStatus(151, 0);
                    return 151;
                }
            }
            WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wfm.getConnectionInfo();
            if (wi == null) {
                return 50;
            }
            SSID ssid = new SSID(wi);
            ConnectionLogger.info(logTag, "accepting TC for SSID=", wi.getSSID(), " and bssid=", wi.getBSSID());
            boolean acceptTcSucceeded = hotspot._acceptTC(ssid);
            if (acceptTcSucceeded) {
                ConnectionLogger.info(logTag, "accepting TC Succeeded, calling Login Again.");
                // Starts a fresh login thread; if a thread is still alive, login returns 255 and
                // no new attempt is made.
                login();
            } else {
                ConnectionLogger.error(logTag, "accepting TC Failed!!");
                broadcastLoginStatus(100, 0);
            }
        } catch (Exception e) {
            ConnectionLogger.error(logTag, e.getMessage());
        }
        return 50;
    }


    /**
     * Posts what=3 to the main handler, which turns it into failure 18101 and a connectivity check
     * unless loginAborted is set.
     */
    public void onAuthTimeout() {
        ConnectionLogger.info(logTag, "DS AuthenticationTimeout triggered");
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = 18101; // Authentication Timeout error Code
        handler.sendMessage(msg);
    }

    /**
     * Any running timer is stopped first so at most one is active; AuthTimeout receives this
     * helper as the target of onAuthTimeout and 40 as its argument.
     */
    public void startAuthenticationTimer() {
        if(DsPreferences.getInstance(context).isDsRegistered() == false) {
            ConnectionLogger.info(logTag, "not starting auth timeout as DS is not yet registered");
            return;
        }
        if (authTimer != null) {
            authTimer.stop();
            authTimer = null;
        }
        authTimer = new AuthTimeout(this, 40);
        authTimer.start();
    }

    /**
     * Does nothing when DS is unregistered or no timer exists, so a second call after the timer is
     * cleared has no effect.
     */
    public void stopAuthenticationTimer() {
        if(DsPreferences.getInstance(context).isDsRegistered() == false) {
            ConnectionLogger.info(logTag, "auth timeout timer stop not required as DS is not yet registered");
            return;
        }
        if (authTimer == null) {
            return;
        }
        authTimer.stop();
        authTimer = null;
        ConnectionLogger.info(logTag, "stopped authetication timeout timer");
    }

    /**
     * Subscribed for OMConnectionProgressEvent in the constructor, so the cast assumes only that
     * event type is delivered; null events are ignored.
     */
    private class ConnectionEventListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            OMConnectionProgressEvent cEvent = (OMConnectionProgressEvent)event;
            if(cEvent != null) {
                DSHelper.this.onConnectionEvent(cEvent);
            }
        }
    }

}
