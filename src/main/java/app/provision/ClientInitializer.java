/*
 * Reacts to provisioning callbacks delivered through its own eventBus2, and does work only when
 * provisioning completes with SUCCESS. The first such success on an instance creates the client
 * record sender and initializes a fixed set of singleton services, then sets activated so later
 * successes skip that block. When activatedState is 2, each success also subscribes fresh activity
 * and connection progress listeners, initializes the SQM receiver and sends a client record. The
 * activity listener is skipped when pre_suspension_state is 2. onSuspendState removes the SQM
 * receiver subscription.
 */
package app.provision;

import android.content.Context;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMProvisionEvent;

import app.receiver.EventBus;
import app.config.ApplicationPrefs;
import app.config.ClientHistoryRecorder;
import app.config.Config;
import app.config.NetworkListStore;
import app.demeter.DemeterManager;
import app.events.EventCenter;
import app.handlers.DeviceEventHandler;
import app.wifi.db.ClientHistoryStore;
import app.log.JsonLogManager;
import connection.policy.CMPolicyManager;
import app.provision.ProvisionManager.ProvisionResult;
import app.provision.ProvisionManager.ProvisionState;
import app.sqm.SqmClientHelper;
import app.sqm.SqmHelper;
import app.sqm2.ClientUtil;
import app.sqm2.SqmConnectionHelper;
import app.device.state.ActivityDetectionUtil;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.StringUtils;

/**
 * This class will listen to the OM Provision event. On successful completion of provisioning,
 * Policy Manager would be initialized.
 */
public class ClientInitializer extends BaseProvisionListener {
	/**
	 * Log tag
	 */
	public String logTag = "OM.ClientInitializer";
	/**
	 * CM Policy Manager instance
	 */
	public CMPolicyManager sdkManager;
	/**
	 * EventBus for registering the provision listener
	 */
	public EventBus eventBus2 = new EventBus();
	/**
	 * SqmClientHelper instance, sends the client record
	 */
	public SqmClientHelper recordSender = null;
	/**
	 * DeviceEventHandler instance
	 */
	public DeviceEventHandler activationListener;
	/**
	 * ClientInitializer instance
	 */
	public static ClientInitializer instance;
	/**
	 * Application context
	 */
	public Context context;
	/**
	 * Client activated state, to track if client is activated
	 */
	public boolean activated = false;

	public ClientInitializer(Context context, DeviceEventHandler activationListener) {
		this.context = context;
		// Provisioning callbacks reach this object through eventBus2, which is registered as soon
		// as the object is built.
		eventBus2.register(this);
		this.activationListener = activationListener;

		sdkManager = CMPolicyManager.getInstance();
		sdkManager.setContext(context);

		new JsonLogManager(this.context);
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent provEvent) {
	    ProvisionState prvState = provEvent.provisionState;
	    ProvisionResult prvResult = provEvent.provisionResult;
	    
	    // Anything other than PROVISION_COMPLETED with SUCCESS is ignored, including failed
	    // completions and intermediate progress states.
	    boolean success = prvState == ProvisionState.PROVISION_COMPLETED
	        && prvResult == ProvisionResult.SUCCESS;
	    if (success) {
            // log provisioning completed, only for non-resumed provisions
            if (!provEvent.provisionResumed) {
                ClientUtil.logEvent(logTag, "Provision Completed. ProfileId :  ",
                        StringUtils.null2Empty(Config.getInstance(context).getProfileID()),
                        " Profile Version : ",
                        StringUtils.null2Empty(Config.getInstance(context).getProfileVersion()));
            }
            // activatedState is read on every successful provisioning, not only the first, so the
            // SQM work below can start on a later success once the state becomes 2.
            boolean sendSqm = ApplicationPrefs.getInstance(context).activatedState == 2;
            // activated belongs to this instance and nothing here clears it, so this block runs
            // once per ClientInitializer.
            if(!activated) {
				// activate only on first provision completed
				Logger2.info(logTag, "activate");
				if (recordSender == null) {
					recordSender = new SqmClientHelper(context);
				}

				// intialize components and services
				SqmHelper.getInstance(context);
				ClientHistoryStore.getInstance(context);
				if (ClientHistoryRecorder.instance == null) {
					ClientHistoryRecorder.instance = new ClientHistoryRecorder(context);
				}
				AcaMigrationManager.getInstance(context);
				NetworkListStore.getInstance(context).initialize();
				CMPolicyManager.getInstance().initialize(context, activationListener);
				DemeterManager.getInstance(context).initialize(false);

				activated = true;
           }

			Logger2.info(logTag, String.format("sendSQM=%s", Boolean.valueOf(sendSqm)));

			// log SDK version
			Logger2.info(logTag, "SDK version:", AppUtils.getSDKVersion());

			if (sendSqm) {
				// pre_suspension_state defaults to 1 when absent. A stored 2 skips only the
				// activity listener; the SQM receiver and the connection progress handler are
				// still set up.
				int suspStatus = ApplicationPrefs.getInstance(context).prefs.getInt("pre_suspension_state", 1);
				if (suspStatus != 2) {
                    // register for activity updates
                    if (ActivityDetectionUtil.activityListener != null) {
                        // Any earlier activity listener is unsubscribed before a new one replaces
                        // it, so repeated successes leave a single subscription.
                        EventCenter.getInstance().unsubscribe(ActivityDetectionUtil.activityListener);
                    }
                    ActivityDetectionUtil.appContext = context;
                    ActivityDetectionUtil.activityListener = new ActivityDetectionUtil.ActivityUpdateListener();
                    EventCenter.getInstance()
                        .subscribe(OMActivityUpdateEvent.class, ActivityDetectionUtil.activityListener);
				}
				SqmHelper.getInstance(context).initReceiver();

				// (re)subscribe the connection progress listener
				SqmConnectionHelper connectionHelper = SqmConnectionHelper.getInstance(context);
				// Uses the same replace pattern as the activity listener: the old handler is
				// unsubscribed and cleared before a new inner-class instance bound to
				// connectionHelper is subscribed.
				if (connectionHelper.progressHandler != null) {
					EventCenter.getInstance().unsubscribe(connectionHelper.progressHandler);
					connectionHelper.progressHandler = null;
				}
				connectionHelper.progressHandler = connectionHelper.new ConnectionProgressHandler();
				EventCenter.getInstance()
					.subscribe(OMConnectionProgressEvent.class, connectionHelper.progressHandler);
				
				if(recordSender != null)
					recordSender.sendClientRecord();
			}
		}
	}

	/**
	 * Unsubscribes the SQM connection receiver only if it is flagged as registered, then clears
	 * both the reference and the flag so a second call does nothing.
	 */
	public void onSuspendState() {
		// if SQM was initialized on startup, unregister it
		SqmHelper sqmHelper = SqmHelper.getInstance(context);
		if (sqmHelper.receiverRegistered) {
			EventCenter.getInstance().unsubscribe(sqmHelper.connectionReceiver);
			sqmHelper.connectionReceiver = null;
			sqmHelper.receiverRegistered = false;
		}
	}
}
