/*
 * Runs the captcha step of the FLT2 login state machine. On entry it checks that the host app
 * declares both the captcha activity and a launch receiver, then broadcasts an intent that wraps
 * the captcha activity intent for that receiver to start. The result comes back as a
 * CaptchaResultEvent on the EventCenter, which the inner listener turns into either a validation
 * event carrying the payload's token and answer, or a failure event with an error code. The
 * listener is subscribed in onEnter and removed in onExit, which also broadcasts a dismiss
 * request, so the window is asked to close whichever way the state is left.
 */
package app.flt2.captcha.states;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import auth.flt2.FLT2AuthContract;
import auth.flt2.FLT2Authenticator;
import auth.flt2.payload.CaptchaPayload;
import app.sqm2.ClientUtil;
import app.device.state.Logger2;
import app.diagnostics.accumulator.LeafAccumulator;
import app.receiver.EventListener;
import app.events.EventCenter;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import com.sollevel.auth.flt2.events.CaptchaResultEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationEvent;
import com.sollevel.auth.flt2.events.CaptchaValidationFailedEvent;
import com.sollevel.auth.flt2.states.CaptchaCallbackListener;
import com.sollevel.auth.flt2.states.RENBERENLogger;
import com.sollevel.events.OMEvent;
import com.sollevel.statemachine.StateMachineEvent;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

public class CaptchaDisplayState extends State {
    /**
     * Created anew on each entry, and onExit unsubscribes this same instance, so it must be the
     * one subscribed in onEnter.
     */
    public CaptchaResultListener resultListener;

    private class CaptchaResultListener extends EventListener {
        @Override
        public void onEvent(OMEvent event) {
            // The cast relies on the listener being subscribed to CaptchaResultEvent alone. An
            // outcome other than the three handled values posts nothing, so the state then waits
            // for its timeout.
            OnCaptchaResultCallback.CaptchaOutcome result = ((CaptchaResultEvent) event).outcome;

            if (result == OnCaptchaResultCallback.CaptchaOutcome.SUCCESS) {
                Logger2.info(TAG, CLASS_NAME, "received captcha success");
                // The token and answer come from the payload this state was entered with, not from
                // the event.
                CaptchaPayload captchaPayload = (CaptchaPayload) mPayload;
                postValidation(captchaPayload.captchaToken, captchaPayload.captchaAnswer);

            } else if (result == OnCaptchaResultCallback.CaptchaOutcome.FAILED) {
                Logger2.info(TAG, CLASS_NAME, "received, captcha failed");
                reportError(FLT2AuthContract.EC_CAPTCHA_FAILED);

            } else if (result == OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT) {
                Logger2.info(TAG, CLASS_NAME, "received, captcha timeout");
                reportError(FLT2AuthContract.EC_CAPTCHA_TIMEOUT);
            }
        }
    }

    public CaptchaDisplayState(StateMachine owner) {
        super("FLT2CaptchaDisplayState", owner);
    }

    public final void postValidation(String captchaToken, String captchaAnswer) {
        StateMachineEvent smEvent = new CaptchaValidationEvent(captchaToken, captchaAnswer);
        // Passing the shared accumulator on lets the validation step keep adding diagnostics to
        // the same record.
        smEvent.mAccumulator = mAccumulator;
        super.postEvent(smEvent);
    }

    /**
     * Records the error code, a "0" connection status and the end time, both as GMT text and as
     * epoch milliseconds, on the accumulator before posting the failure event, so the record is
     * complete when the machine moves back to idle. It is called from the listener, from onEnter
     * when the integration checks fail, and from onTimeout.
     */
    public final void reportError(int errorCode){
        mAccumulator.addChild(new LeafAccumulator("connectionStatusCode", "" + errorCode));
        mAccumulator.addChild(new LeafAccumulator("connectionStatus", "0"));
        mAccumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
        mAccumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        StateMachineEvent smEvent = new CaptchaValidationFailedEvent(errorCode);
        smEvent.mAccumulator = mAccumulator;
        super.postEvent(smEvent);
    }

    @Override
    public void onEnter()
    {
        resultListener = new CaptchaResultListener();
        EventCenter.getInstance().subscribe(CaptchaResultEvent.class, resultListener);

        CaptchaPayload payload = (CaptchaPayload) this.mPayload;
        // A missing payload yields an empty network name rather than a null extra.
        String networkInfo = payload != null ? payload.accountId : "";

        FLT2Authenticator fLT2Authenticator = (FLT2Authenticator) this.mOwner;

        Intent intent = new Intent("com.renberen.captcha.action.LAUNCH");
        boolean captchaActivityIntegrated =
                mAppContext.getPackageManager().resolveActivity(intent, 0) != null;
        Intent broadcastIntent = new Intent("com.renberen.LAUNCH_CAPTCHA");
        // Limiting the broadcast to the app's own package confines both the receiver query and the
        // later send to receivers in this app.
        broadcastIntent.setPackage(mAppContext.getApplicationInfo().packageName);
        boolean captchaReceiverIntegrated =
                mAppContext.getPackageManager().queryBroadcastReceivers(broadcastIntent, 0) != null;

        // Without either piece the captcha cannot be shown, so the step fails at once with the
        // captcha-failed code instead of waiting for the timeout.
        if(!captchaActivityIntegrated || !captchaReceiverIntegrated) {
            Logger2.info(TAG, CLASS_NAME, "Support library not properly integrated. CaptchaActivity exists = ",
                    Boolean.valueOf(captchaActivityIntegrated), ", CaptchaReceiver exists = ",
                    Boolean.valueOf(captchaReceiverIntegrated));
            reportError(FLT2AuthContract.EC_CAPTCHA_FAILED);
            return;
        }

        // The explicit class, network name, result callback and logger go on the inner intent,
        // which the receiver later starts.
        intent.setClass(mAppContext, CaptchaActivity.class);
        intent.putExtra(CaptchaActivity.networkNameExtra, networkInfo);
        intent.putExtra(CaptchaActivity.captchaResultExtra, new CaptchaCallbackListener());
        intent.putExtra(CaptchaActivity.loggerExtra, new RENBERENLogger());
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver, and CLEAR_TOP reuses a captcha activity already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The app's receiver starts the captcha activity from the wrapped intent
        broadcastIntent.putExtra(Intent.EXTRA_INTENT, intent);
        broadcastIntent.putExtra("ssid", networkInfo);
        // These flags come from the owning authenticator, which the cast above requires to be an
        // FLT2Authenticator.
        broadcastIntent.putExtra("hasForegroundData", fLT2Authenticator.hasForegroundData);
        broadcastIntent.putExtra("isForeground", fLT2Authenticator.isForeground);
        broadcastIntent.putExtra("inherited", fLT2Authenticator.inherited);

        mAppContext.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onExit()
    {
        EventCenter.getInstance().unsubscribe(resultListener);

        Intent intent = new Intent("com.renberen.DISMISS_CAPTCHA");
        // The dismiss is sent only when the package manager check for the dismiss action passes.
        boolean captchaUiIntegrated = mAppContext.getPackageManager().queryBroadcastReceivers(intent, 0) != null;
        if(captchaUiIntegrated) {
            // Dismiss captcha window
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        }
    }

    @Override
    public void onTimeout()
    {
        Logger2.info(TAG, CLASS_NAME, "Captcha Timeout occurred");
        // Reached when the state outlasts the timeout the authenticator sets from
        // CAPTCHA_TIME_OUT. It reports the same code as a TIMEOUT outcome from the listener.
        reportError(FLT2AuthContract.EC_CAPTCHA_TIMEOUT);
    }
}
