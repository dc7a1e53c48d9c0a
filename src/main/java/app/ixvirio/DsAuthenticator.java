/*
 * Drives login and logout through the DSHelper singleton and reports outcomes as
 * OMAuthenticatorEvents on the EventCenter. The constructor registers an AuthReceiver for three
 * local-broadcast actions, and uninitialize unregisters it. Results of work started by login and
 * logoff come back through that receiver. When an accumulator is set, a numeric status is also
 * mapped to an SQM code and stored with the connection status and end time.
 */
package app.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import auth.LoginRequest;
import logging.connection.ConnectionLogger;
import wifi.network.WifiUtil;

public class DsAuthenticator implements DsServiceContract, ServiceConnection {
	public static String TAG = "DSAuthenticator";

	public BroadcastReceiver receiver;
	public Context context;
	public Accumulator accumulator;
	/**
	 * The shared DSHelper instance taken in the constructor; login, logoff and the location update
	 * all go through it.
	 */
	public DSHelper hotspotManager;

	/**
	 * Static entry used by AuthReceiver. It adds a dsLoginSequence leaf only when an accumulator
	 * is set and the sequence is non-null.
	 */
	public static void sendLoginSequence(DsAuthenticator o, String seq) {
		if (o.accumulator != null && seq != null) {
			o.accumulator.addChild(new LeafAccumulator("dsLoginSequence", seq));
		}
	}

	@Override
	public void logoff(String iPassId) {
		ConnectionLogger.info(TAG, "DS logout entry");

		// If the helper is not initialized, broadcastLoginStatus is called with 153 instead of
		// attempting logout.
		if (!hotspotManager.isInitialized()) {
			ConnectionLogger.info("OM.DSHelper", "HotSpot is not initialized");
			hotspotManager.broadcastLoginStatus(153, 0L);
		}
		else {
			// Exceptions from logout are logged and swallowed, so logoff always reaches its exit
			// log.
			try {
				hotspotManager.logout();
			}
			catch (Exception e) {
				ConnectionLogger.error("OM.DSHelper", "exception in logout:", e.getMessage());
			}
		}

		ConnectionLogger.info(TAG, "DS logout exit");
	}

	/**
	 * Notifies interested parties about a change in authentication status.
	 */
	public void notifyConnectionManager(int status) {
		// Only statuses 50 to 53 mark the connection as "1"; every other status leaves "0".
		String connectionStatus = "0";
		int sqmCode;

		switch (status) {
			case 50:
			case 51:
			case 52:
			case 53:
				connectionStatus = "1";
				break;
		}

		// Traced: 100 gives 18100, 151 gives 18254, 50 or 51 give 18050, 52 or 53 give 18052, and
		// any other value, such as 106, gives 18001.
		switch (status) {
			case 100:
				sqmCode = 18100;
				break;

			case 151:
				sqmCode = 18254;
				break;

			case 50:
			case 51:
				sqmCode = 18050;
				break;

			case 52:
			case 53:
				ConnectionLogger.info(TAG, "User login to network externally");
				sqmCode = 18052;
				break;

			default:
				sqmCode = 18001;
				break;
		}

		// A location update is sent only for statuses 50 or 51, and only while WifiUtil reports a
		// connection.
		if (sqmCode == 18050) {
			if (WifiUtil.getsInstance(hotspotManager.context).isConnected()) {
				hotspotManager.hotspot.hotspotLocationUpdate();
			}
		}

		// Without an accumulator, the SQM data is dropped, but the event below is still broadcast.
		if (accumulator != null) {
			accumulator.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
			ConnectionLogger.info(TAG, "SQM_CODE: ", sqmCode);
			accumulator.addChild(new LeafAccumulator("connectionStatus", connectionStatus));
			accumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
			accumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", String.valueOf(System.currentTimeMillis())));
		}

		notifyConnectionManager(new DSAuthNotification(status));
	}

	/**
	 * Constructor
	 */
	public DsAuthenticator(Context context) {
		this.context = context;
		this.receiver = new AuthReceiver(this);

		hotspotManager = DSHelper.getInstance(this.context);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.iPass.intent.DSLoginStatus");
		filter.addAction("com.iPass.intent.DSLogoutStatus");
		filter.addAction("com.iPass.intent.DS.login_started");

		// Only broadcasts sent through LocalBroadcastManager in this process reach the receiver.
		// uninitialize must run to unregister it.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
	}

	public static void reportStatusFor(DsAuthenticator o, int newStatus) {
		o.reportStatus(newStatus);
	}

	/**
	 * Unlike notifyConnectionManager(int), this skips SQM mapping and accumulator writes and only
	 * broadcasts the notification.
	 */
	public final void reportStatus(int status) {
		notifyConnectionManager(new DSAuthNotification(status));
	}

	public static void reportStatusMessageFor(DsAuthenticator o, int newStatus, String statusMsg) {
		o.reportStatusMessage(newStatus, statusMsg);
	}

	public final void reportStatusMessage(int status, String statusMsg) {
		notifyConnectionManager(new DSAuthNotification(status, statusMsg));

	}

	/**
	 * Initializes the authenticator.
	 */
	@Override
	public void initialize() {
		ConnectionLogger.info(TAG, "initialized DSAuthenticator");
	}

	/**
	 * Executes a new login request. Reports results of the attempt to the connection manager.
	 */
	@Override
	public void login(LoginRequest request) {
		ConnectionLogger.info(TAG, "DS login entry");

		// No result is read from this call. Outcomes reach the connection manager only through
		// broadcasts that AuthReceiver handles.
		hotspotManager.login();

		ConnectionLogger.info(TAG, "DS login exit");
	}

	/**
	 * Gets called when the DS SDK gets connected.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ConnectionLogger.info(TAG, "service connected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		ConnectionLogger.info(TAG, "service disconnected");
	}

	/**
	 * Uninitializes the authenticator.
	 */
	@Override
	public void uninitialize() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		ConnectionLogger.info(TAG, "uninitialized DSAuthenticator");
	}

	@Override
	public void setAccumulator(Accumulator accumulator) {
		this.accumulator = accumulator;
	}

	/**
	 * Each status report from this class ends here, wrapped in an OMAuthenticatorEvent on the
	 * EventCenter singleton.
	 */
	public void notifyConnectionManager(AuthNotification notification) {
		EventCenter eventCenter = EventCenter.getInstance();
		eventCenter.broadcast(new OMAuthenticatorEvent(notification));
	}

	@Override
	public void setUserCreds(String userId, String password, boolean encrypted) {

	}

	@Override
	public void setSessionId(String sessionId) {

	}

	@Override
	public void setTLSProtocols(String[] protocols) {

	}

	@Override
	public void setAuthRetryEnabled(boolean enable) {

	}

	@Override
	public void setAuthTimeout(int authTimeout) {

	}

	@Override
	public void setConnectionFlowAccumulator(Accumulator accumulator) {

	}

	@Override
	public void setAllowedInSecureLogin(boolean enable) {

	}

}
