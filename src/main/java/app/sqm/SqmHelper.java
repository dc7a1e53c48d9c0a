/*
 * Listens for auth-checked and connection progress events. For WiFi connections it starts named
 * worker threads that create or upload SQM records: FHIS, false positive, ACA migration, auth
 * check and iSeel diag. initReceiver subscribes the receivers to EventCenter, so it must run
 * before any event is handled here. The authCheckPassed flag is state shared between progress
 * events: one phase clears it, another sets it, and the upload phase reads it to decide whether to
 * record a new authenticated result. Each record action runs on its own thread, so no order is
 * kept between the work started for one event.
 */
package app.sqm;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMEvent;

import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorManager;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.network.NetworkService;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;
import app.wlan.types.NetworkTransport;
import app.device.state.Logger2;
import app.device.state.NamedThread;

import java.util.List;

public class SqmHelper {

	public Context context;
    public static SqmHelper instance;

	public static String logTag = "OM.SQMHelper";
	public static SqmDataCollector recordStore = null;
	public boolean receiverRegistered = false;
	public ConnectionProgressReceiver connectionReceiver;

	public boolean authCheckPassed;
	public AuthCheckedReceiver authReceiver;

    public SqmHelper (Context _context) {
        context = _context;
	}

	public enum CompletionStatus {
		CANCEL,
		SUCCESS,
		FAILURE,
		STOP
	}

	/**
	 * Lazily creates one shared instance; the context from the first call is kept and later ones
	 * are ignored.
	 */
	public static SqmHelper getInstance(Context _context) {

		if (instance == null) {
			instance = new SqmHelper(_context);
		}
		return instance;
	}

	/**
	 * Tells each worker thread whether to build a new record or send what is already stored.
	 */
	enum RecordAction {
		CREATE,
		UPLOAD
	}

	/**
	 * This class will initialize the receivers
	 */
	public void initReceiver () {

		// Each call replaces the auth receiver, unsubscribing the old one first so events are not
		// handled twice.
		if (authReceiver != null) {
			EventCenter.getInstance().unsubscribe(authReceiver);
		}
		authReceiver = new AuthCheckedReceiver();
		EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class, authReceiver);

		// The progress receiver is subscribed only once; later calls keep the first one and log an
		// error.
		if (!receiverRegistered) {
			connectionReceiver = new ConnectionProgressReceiver();
			EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionReceiver);
			receiverRegistered = true;
		} else {
			Logger2.error(logTag, "Receiver is already registered");
		}
	}

	private class AuthCheckedReceiver extends EventListener {

		@Override
		public void onEvent (OMEvent event) {
			OMAuthCheckedEvent authCheckedEvent = (OMAuthCheckedEvent)event;
			// Every auth-checked event starts a thread that creates an auth check record; the
			// event's contents are not used.
			new AuthCheckRecordCreatorTask(RecordAction.CREATE, context).start();
		}
	}

	/*
	    Handles connection progress events for creating and uploading the SQM records
    */
	public class ConnectionProgressReceiver extends EventListener
	{
		public final void handleProgressEvent (OMConnectionProgressEvent connpe) {

			Enum connectionPhase = connpe.connectionPhase;
			NetworkTransport networkTransport = connpe.connectionStatus;
			Enum triggerType = connpe.connectionDetails;
			Accumulator connAnalyticsData = connpe.analyticsData;

			// ignore non-Wifi transports
			if (!networkTransport.equals(NetworkTransport.WIFI)) {
				return;
			}

			WiFiNetwork network = (WiFiNetwork)connpe.connectionResult;
			// cases are ordinals of the connection phase
			switch (connectionPhase.ordinal()) {
				case 0: {
					// Clears the flag read by the upload phase; only a later event at phase
					// ordinal 29 sets it again.
					setAuthCheckPassed(false);
				}
				break;

				case 3:
				case 13:
				case 18:
				case 19:
				case 30: {

					// A connection waiting for a recheck produces no records at these phases.
					if (network.pendingRecheck) {
						Logger2.info(logTag, "UserProbe connection found not creating SQM record");
						break;
					}

					// check if triggerMode is OS
					if (triggerType == ConnectionTrigger.OS_CONN && connectionPhase != ConnectionEventType.LOGIN_FAILED) {
						Logger2.info(logTag, "Not creating SQM Records for " + connectionPhase.toString() + " since connection mode is " + triggerType.toString());
						break;
					}
					// Only non-exclusive FHIS networks produce an FHIS record, and the analytics
					// event is broadcast before the worker thread starts.
					if (network.getAccessType().equals(AccessType.FHIS) && !network.isExclusive()) {
							OMConnectionAnalyticsEvent fhisEvent = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticsType.FHIS, connAnalyticsData);
							EventCenter.getInstance().broadcast(fhisEvent);
							new FhisRecordCreatorTask(RecordAction.CREATE, connAnalyticsData, connpe.connectionName).start();
					}

					if (network.userSelected) {
						new FpRecordCreatorTask(RecordAction.CREATE, connAnalyticsData, connpe.connectionName).start();
						// Clearing the flag means a later phase event on the same network object
						// creates no second false positive record.
						network.userSelected = false;
					}
				}
				break;

				case 33:
				{
					// Same FHIS record creation as above, except that an error code of 14407
					// suppresses it.
					if (network.getAccessType().equals(AccessType.FHIS) && connpe.errorCode != 14407 && !network.isExclusive()) {
						OMConnectionAnalyticsEvent fhisEvent = new OMConnectionAnalyticsEvent(OMConnectionAnalyticsEvent.AnalyticsType.FHIS, connAnalyticsData);
						EventCenter.getInstance().broadcast(fhisEvent);
						new FhisRecordCreatorTask(RecordAction.CREATE, connAnalyticsData, connpe.connectionName).start();
					}

					// These uploads start for every WiFi event at this phase, whatever the network
					// type.
					new FhisRecordCreatorTask(RecordAction.UPLOAD, connAnalyticsData, connpe.connectionName).start();
					new AcaMigrationRecordTask(RecordAction.UPLOAD, context).start();
					new FpRecordCreatorTask(RecordAction.UPLOAD, connAnalyticsData, connpe.connectionName).start();

					//auth check result event check
					if (Config.getInstance(context).isCheckCredEnabled() && !UserPrefs.getInstance(context).canDoDynamicPasswordAuth()) {
						if (network.getAccessType().equals(AccessType.GIS) && isAuthCheckPassed() &&
										!UserPrefs.getInstance(context).getAuthCheckResult().equals("AUTHENTICATED")) {
							SharedPreferences.Editor authCheckPref = UserPrefs.getInstance(context).getEditor();
							// The result is committed before the create thread starts, so the
							// equals check above skips creation on later events until the stored
							// result changes.
							authCheckPref.putString("auth_check_result", "AUTHENTICATED");
							authCheckPref.commit();
							new AuthCheckRecordCreatorTask(RecordAction.CREATE, context).start();
						}

						// The upload runs whenever the outer condition holds, even when no new
						// record was created.
						new AuthCheckRecordCreatorTask(RecordAction.UPLOAD, context).start();
					}

					// Sends iSeel diag records on every WiFi event at this phase.
					new IseelDiagSenderTask(RecordAction.UPLOAD).start();
				}
				break;

				case 29: {
					// Marks the auth check as passed for the check made in the upload phase.
					setAuthCheckPassed(true);
				}
			}
		}

		@Override
		public void onEvent(OMEvent arg) {

			// A failed cast, or any failure inside handling, is logged here instead of reaching
			// the event center.
			OMConnectionProgressEvent event = (OMConnectionProgressEvent)arg;
			try {
				handleProgressEvent(event);
			} catch (Exception e) {
				Logger2.error(logTag, e);
			}
		}
	}

	private void setAuthCheckPassed(boolean authCheckPassed) {
		this.authCheckPassed = authCheckPassed;
	}

	private boolean isAuthCheckPassed() {
		return authCheckPassed;
	}

	private class AuthCheckRecordCreatorTask extends NamedThread {

		public final RecordAction action;
		public final Context context;

		public AuthCheckRecordCreatorTask(RecordAction action, Context context) {
			super("OM.AuthCheckRecordCreator");
			this.action = action;
			this.context = context;
		}

		@Override
		public void run() {
			if (action == RecordAction.CREATE) {
				// A helper created here is stored in the static field, so later tasks reuse it.
				if (AuthCheckHelper.instance == null) {
					AuthCheckHelper.instance = new AuthCheckHelper(context);
				}
				AuthCheckHelper.instance.createAuthCheckRecord();
			} else if (action == RecordAction.UPLOAD) {
				if (AuthCheckHelper.instance == null) {
					AuthCheckHelper.instance = new AuthCheckHelper(context);
				}
				AuthCheckHelper.instance.sendAuthCheckRecord();
			}
		}
	}

	private class FpRecordCreatorTask extends NamedThread {

		public final RecordAction action;
		public final Accumulator eventData;
		public final String connectionId;

		public FpRecordCreatorTask(RecordAction action, Accumulator data, String connectionId) {
			super("OM.FPRecordCreator");
			this.action = action;
			this.eventData = data;
			this.connectionId = connectionId;
		}

		public final void processFpRecord() {

			if (action == RecordAction.CREATE) {
				SqmFalsePositiveHelper helper = SqmFalsePositiveHelper.instance;
				// A helper made here is not stored in SqmFalsePositiveHelper.instance, so it
				// serves only this call.
				if (helper == null) {
					helper = new SqmFalsePositiveHelper(context);
				}
				// fill the false positive record from the analytics data and write it out
				SqmFalsePositiveRecord record = helper.record;
				if (record != null) {
					// The record is cleared first so attributes from an earlier record do not
					// carry over.
					record.clear();
					String clientID = ApplicationPrefs.getInstance(helper.context).getClientID();
					helper.record.setAttribute("extAttr1", clientID);
					helper.record.setAttribute("extAttr2", connectionId);
					String locClass = eventData.getValue("locClass");
					helper.record.setAttribute("extAttr3", locClass);
					String reasonCode = eventData.getValue("conn_fp_reasoncode");
					helper.record.setAttribute("reasonCode", reasonCode);
					Accumulator networkInfo = eventData.getAccumulator("NetworkInfo");
					// BSSIDs are filled only when the analytics data carries NetworkInfo with an
					// ssid.
					if (networkInfo != null) {
						String ssid = networkInfo.getValue("ssid");
						if (ssid != null) {
							List<String> associatedBSSIDs = NetworkService.getInstance(helper.context).getAssociatedBSSIDs(ssid);
							helper.record.bssids = associatedBSSIDs;
						}
					}
					// Location attributes come from the global locationInfo accumulator, not from
					// this event's data, and are set only when that accumulator exists.
					Accumulator locationInfo = AccumulatorManager.getInstance().accumulators.get("locationInfo");
					if (locationInfo != null) {
						String longitude = locationInfo.getValue("longitude");
						helper.record.setAttribute("Lon", longitude);
						String latitude = locationInfo.getValue("latitude");
						helper.record.setAttribute("Lat", latitude);
						String locationSource = locationInfo.getValue("locationSource");
						helper.record.setAttribute("Source", locationSource);
					}
					SqmDataCollector writer = SqmDataCollector.getInstance(helper.context);
					SqmFalsePositiveRecord fpRecord = helper.record;
					fpRecord.recType = "diag";
					writer.writeSQMRecord(fpRecord);
				}
			} else if (action == RecordAction.UPLOAD) {
				SqmFalsePositiveHelper helper = SqmFalsePositiveHelper.instance;
				(helper == null ? new SqmFalsePositiveHelper(context) : helper).sendFalsePositiveRecords();
			}
		}

		@Override
		public void run() {
			// Any exception is logged, so the worker thread ends without propagating it.
			try {
				processFpRecord();
			} catch(Exception e) {
				Logger2.error(logTag, e);
			}
		}
	}

	private class FhisRecordCreatorTask extends NamedThread {

		public final RecordAction action;
		public final Accumulator eventData;
		public final String connectionId;

		public FhisRecordCreatorTask(RecordAction action, Accumulator data, String connId) {
			super("OM.FhisRecordCreator");
			this.action = action;
			this.eventData = data;
			this.connectionId = connId;
		}

		@Override
		public void run() {
			try {
				if (action == RecordAction.CREATE) {
					SqmFhisHelper.getInstance(context).createFhisRecord(eventData, connectionId);
				} else if (action == RecordAction.UPLOAD) {
					SqmFhisHelper.getInstance(context).sendFhisRecords();
				}
			} catch (Exception e) {
				Logger2.error(logTag, e);
			}
		}
	}

	private class IseelDiagSenderTask extends NamedThread {

		public final RecordAction action;

		public IseelDiagSenderTask(RecordAction action) {
			super("OM.ISEELDiagRecordSender");
			this.action = action;
		}

		@Override
		public void run() {

			if (action == RecordAction.UPLOAD) {
				// Only UPLOAD has any effect in this task.
				IseelDiagHelper.getInstance(context).sendDiagRecords();
			}
		}
	}
}
