/*
 * Listens on the event bus to collect WiFi connection logs and to start background log uploads,
 * gated by battery state. The constructor reads the battery threshold and subscribes the
 * upload-request and force-collect receivers for the object's lifetime. It then subscribes a set
 * of receivers chosen by activation state. When activated, connection progress events are filtered
 * by the policy skip list and by connection phase. When not activated, connectivity events trigger
 * uploads, and a provision receiver switches to the activated set once provisioning succeeds. All
 * receivers share the mutable receiver fields, which updateSubscriptions and
 * unsubscribeBatteryListener replace.
 */
package app.log;

import android.content.Context;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMUploadLogsEvent;

import app.device.state.BatteryStatus;
import app.device.state.BatteryStatusMonitor;
import app.device.state.NamedThread;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import app.config.ApplicationPrefs;
import app.config.CmPolicyLoader;
import app.provision.ProvisionManager;
import app.connection.telemetry.NetworkUtil;
import app.demeter.RecordUtils;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.resources2.StringResIds;
import net.ixrino.FailoverConfig;
import wifi.network.WiFiNetwork;
import connection.policy.CMPolicyManager;
import logging.connection.ConnectionLogger;

import java.util.List;

public class JsonLogManager {
	public Context context;
	public float batteryThreshold;

	public JsonLogUploader uploader;
	public ConnectionProgressReceiver connectionReceiver;
	public ConnectivityReceiver connectivityReceiver;
	public ProvisionEventReceiver provisionReceiver;
	public BatteryStatusReceiver batteryReceiver;
	public ForceCollectReceiver forceCollectReceiver;
	
	public JsonLogManager(Context context) {
		this.context = context;
		uploader = JsonLogUploader.getInstance(context);

		// Parsed as a float, so a non-numeric resource makes the constructor throw
		// NumberFormatException.
		batteryThreshold = Float.parseFloat(context.getString(StringResIds.log_upload_battery_threshold));
		// Activation state 2 means activated
		boolean activated = (ApplicationPrefs.getInstance(context).activatedState == 2) ? true
				: false;

		// Upload requests are handled in either activation state, and nothing here removes this
		// subscription.
		EventCenter.getInstance().subscribe(OMUploadLogsEvent.class, new UploadLogsReceiver());

		// The receiver fields are still null at this point, so this call only subscribes.
		updateSubscriptions(activated);
		
		// Collect activation/connection troubleshooting logs on request
		forceCollectReceiver = new ForceCollectReceiver();
		EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, forceCollectReceiver);
	}

	/**
	 * Unsubscribes the old connection and connectivity receivers before creating new ones, so
	 * neither is subscribed twice. The provision receiver is created only in the not-activated
	 * branch and is never unsubscribed here; it removes itself on success.
	 */
	public final void updateSubscriptions(boolean activated) {
		if (activated == true) {
			// Unsubscribe from previous receivers
			if (connectivityReceiver != null) {
				EventCenter.getInstance().unsubscribe(connectivityReceiver);
				connectivityReceiver = null;
			}
			if (connectionReceiver != null) {
				EventCenter.getInstance().unsubscribe(connectionReceiver);
				connectionReceiver = null;
			}

			connectionReceiver = new ConnectionProgressReceiver();
			EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionReceiver);
		} else {
			if (connectionReceiver != null) {
				EventCenter.getInstance().unsubscribe(connectionReceiver);
				connectionReceiver = null;
			}
			if (connectivityReceiver != null) {
				EventCenter.getInstance().unsubscribe(connectivityReceiver);
				connectivityReceiver = null;
			}

			connectivityReceiver = new ConnectivityReceiver();
			EventCenter.getInstance().subscribe(OMConnectivityEvent.class, connectivityReceiver);
			// Subscribe to OMProvisionEvent for changes in provision State.
			ConnectionLogger.info("SMC.JsonLogManager", "Registering ProvisionEventReceiver!");
			provisionReceiver = new ProvisionEventReceiver();
			EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
		}
	}

	/**
	 * Get a state indicating whether we can upload at this moment
	 * 
	 * @return
	 * <br>0 - discharging
	 * <br>2 - battery level above the threshold
	 * <br>1 - charging
	 */
	public final int getBatteryState() {
		int state = 0;
		BatteryStatus batteryStatus = BatteryStatusMonitor.batteryStatus;
		// With no battery status known yet, the result is 0, so callers treat the battery as
		// discharging.
		if (batteryStatus == null) {
			return state;
		}

		float batteryLevel = batteryStatus.batteryLevel;
		boolean charging = batteryStatus.charging;

		// Charging wins over level. With a threshold of 20: level 15 while charging gives 1, level
		// 50 on battery gives 2, and level 20 on battery gives 0 because the test is strict.
		if (charging) {
			state = 1;
		} else if (batteryLevel > batteryThreshold) {
			state = 2;
		}
		
		ConnectionLogger.info("SMC.JsonLogManager", "BatteryPercent = ", batteryLevel, ", Charging = ", charging);

		return state;
	}

	/**
	 * Subscribed only while a phase-33 upload waits for power; an upload starts only on a charging
	 * event and uses the current getBatteryState, not the event's values.
	 */
	private class BatteryStatusReceiver extends EventListener {
		@Override
		public void onEvent(OMEvent e) {
			OMBatteryStatusEvent event = (OMBatteryStatusEvent) e;
			if (event.isCharging()) {
				uploader.uploadInBackground(getBatteryState());
			}
		}
	}

	/**
	 * Safe to call repeatedly; it does nothing when no battery receiver is held.
	 */
	public final void unsubscribeBatteryListener() {
		if (batteryReceiver != null) {
			EventCenter.getInstance().unsubscribe(batteryReceiver);
			batteryReceiver = null;
		}
	}

	private class UploadLogsReceiver extends EventListener {
		@Override
		public void onEvent(OMEvent e) {
			OMUploadLogsEvent event = (OMUploadLogsEvent) e;
			// The event's contents are not read; every request uploads with the current battery
			// state.
			uploader.uploadInBackground(getBatteryState());
		}
	}

	private class ConnectionProgressReceiver extends EventListener {
		@Override
		public void onEvent(OMEvent e) {
			OMConnectionProgressEvent event = (OMConnectionProgressEvent) e;

			// Refuse to generate logs for anything but WiFi
			if (event.connectionStatus != NetworkTransport.WIFI)
				return;

			ConnectionEventType type = event.connectionPhase;
			ConnectionTrigger trigger = event.connectionDetails;
			WiFiNetwork network = (WiFiNetwork) event.connectionResult;


			// Events whose error code is skipped by policy produce neither logs nor uploads and
			// leave any pending battery wait in place.
			if (isNotInSkipList(event.errorCode)) {
				// Cases are ordinals of ConnectionEventType
				switch (type.ordinal()) {
					case 3:
					case 4:
					case 13:
						// Every handled phase drops any pending battery wait, so a deferred upload
						// is cancelled by the next non-skipped WiFi event.
						unsubscribeBatteryListener();
						if (trigger == ConnectionTrigger.USER_CONN
						|| trigger == ConnectionTrigger.AUTO_CONN) {
							handleConnection(event, network);
						}
						return;
					case 33:
						JsonLogCollector.getInstance(context).performMaintenance();
						// Maintenance always runs first. For an identified network with no active
						// session, the method returns before the battery check, so no upload is
						// scheduled.
						if(network.isIpassIdentifiedNetwork() && !RecordUtils.isSessionActive(network.getCurrentAuthRecord())) {
							return ;
						}
						int batteryState = getBatteryState();
						// The old battery receiver is unsubscribed on both paths, so at most one
						// is subscribed. On battery power, the upload waits for a charging event;
						// otherwise it starts now with the state value.
						if (batteryState == 0) {
							unsubscribeBatteryListener();
							batteryReceiver = new BatteryStatusReceiver();
							EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, batteryReceiver);
						} else {
							unsubscribeBatteryListener();
							uploader.uploadInBackground(batteryState);
						}
						return;
					
					case 29:
						unsubscribeBatteryListener();
						Object extra = event.extra;
						// Logs are useful only when there is a failover failure.
						if (extra != null && (extra instanceof FailoverConfig)) {
							// Logs are collected only when failover reports at least one error.
							if(((FailoverConfig) extra).getFailoverErrorList().size() > 0) {
								handleConnection(event, network);
								return;
							}
						} 
						//If failover was not configured or there was no failover error,
						//do not collect logs
						return;
					case 18:
					case 21:
					case 30:
					case 44:
						unsubscribeBatteryListener();
						handleConnection(event, network);
						return;
					default:
						unsubscribeBatteryListener();
						return;
				}
				
			} else {
				ConnectionLogger.info("SMC.JsonLogManager", "Error Code ", event.errorCode,
						" present in the skip list of GlobalCMPolicy.Not generating logs");
			}
		}

		/**
		 * Collects only for identified networks or one of the four listed error codes. Other
		 * failures on unidentified networks are not logged.
		 */
		public final void handleConnection(OMConnectionProgressEvent event, WiFiNetwork network) {
			// Identified network or one of the listed error codes
			if (network.isIpassIdentifiedNetwork()
					|| event.errorCode == 17103
					|| event.errorCode == 17105
					|| event.errorCode == 17300
					|| event.errorCode == 18100) {
				ConnectionLogger.collectLog(network.ssid, network.bssid, event.analyticsData, event.connectionPhase, event.errorCode);
			}
		}
	}
	
	private class ConnectivityReceiver extends EventListener {
		@Override
		public void onEvent(OMEvent e) {
			OMConnectivityEvent event = (OMConnectivityEvent) e;
			String type = event.message;

			// Only WiFi connectivity changes trigger an upload. This receiver exists only before
			// activation.
			if (NetworkUtil.isWiFiType(type)) {
				uploader.uploadInBackground(getBatteryState());
			}
		}
	}

	// Subscribe to OMProvisionEvent for changes in provision state
	private class ProvisionEventReceiver extends EventListener {
		@Override
		public void onEvent(OMEvent e) {
			OMProvisionEvent event = (OMProvisionEvent) e;
			ProvisionManager.ProvisionState provisionState = event.provisionState;
			ProvisionManager.ProvisionResult provisionResult = event.provisionResult;
			// Any other state or result leaves this receiver subscribed for later provision
			// events.
			if (provisionState == ProvisionManager.ProvisionState.PROVISION_COMPLETED
					&& provisionResult == ProvisionManager.ProvisionResult.SUCCESS) {
				ConnectionLogger.info("SMC.JsonLogManager",
						String.format(
								"Provision event received. ProvisionOperationState : %s, ProvisionResult : %s",
								provisionState, provisionResult));
				// Unregister for provision events since we are interested only
				// on success of provision
				EventCenter.getInstance().unsubscribe(this);
				// Register for the receivers that we need
				updateSubscriptions(true);
			}
		}
	}

	/**
	 * Returns false when no policy manager exists, so connection events produce no logs then. A
	 * null list means nothing is skipped. As a side effect, the parsed list is also stored into
	 * policyIds.
	 */
	public final boolean isNotInSkipList(int errorCode) {
		CMPolicyManager cmPolicyManager = CMPolicyManager.getInstance();
		if (cmPolicyManager != null) {
			CmPolicyLoader policyHandler = CMPolicyManager.getInstance()
					.profilePolicy;
			List<Integer> skipList = policyHandler.policyParser.logUploadIds;
			policyHandler.policyIds = skipList;
			if (skipList != null) {
				return !skipList.contains(errorCode);
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	class ForceCollectReceiver extends EventListener {
		@Override
		public void onEvent(OMEvent e) {
			// Each forced collection runs on its own thread, so the synchronous collection and
			// upload do not block event dispatch.
			new NamedThread(new ForceCollectTask(JsonLogManager.this, (OMForceCollectLogsEvent) e)).start();
		}
	}
}
