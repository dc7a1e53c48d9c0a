/*
 * Runs a captcha step during login. On entry it subscribes a listener for HumanVerifyEvent and
 * launches the captcha activity with the network name, a result callback and a logger. The
 * listener, or onTimeout, turns the outcome into a LoginEvent on success, or into a CAPTCHA_FAILED
 * / CAPTCHA_TIMEOUT broadcast followed by a LoginFailedEvent with code 26006 or 26007. If no
 * activity handles the launch action, login fails at once with 26006. The payload is read as an
 * AmIonRequest throughout, and onExit removes the subscription.
 */
package app.connection.states;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.states.CaptchaCallbackListener;
import com.sollevel.conn.states.RENBERENLogger;
import com.sollevel.events.OMEvent;
import com.renberen.captcha.CaptchaActivity;
import com.renberen.captcha.OnCaptchaResultCallback;

import app.connection.ConnectionManager;
import net.rentarex.AmIonRequest;
import wifi.network.WiFiNetwork;
import app.events.EventCenter;
import app.receiver.EventListener;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

/**
 *
 *This invokes any captcha handling through Android application via an intent publish.
 */
public class HumanVerifyState extends BaseConnectionState{

    public HumanVerifyState(ConnectionManager mgr) {
        super("HumanVerifyState", mgr);
    }

    public static String TAG = "SMC.HumanVerifyState";
    /**
     * Created fresh on each onEnter and unsubscribed in onExit.
     */
    public CaptchaResultListener captchaListener;
    /**
     * Set from the network in onEnter and passed into every LoginFailedEvent built by failLogin.
     */
    public AccessType accessType;

    private class CaptchaResultListener extends EventListener {

        @Override
        public void onEvent(final OMEvent event) {

            HumanVerifyEvent humanVerifyEvent = (HumanVerifyEvent)event;
            // Reads mPayload when the event arrives, so it relies on the state still holding the
            // AmIonRequest it was entered with.
            AmIonRequest amIonReq = (AmIonRequest) mPayload;
            WiFiNetwork net = (WiFiNetwork) amIonReq.network;
            ConnectionTrigger connTrigger = amIonReq.session;

            // Success continues login with the request's config. Outcomes other than SUCCESS,
            // FAILED and TIMEOUT are ignored.
            if(humanVerifyEvent.callback == OnCaptchaResultCallback.CaptchaOutcome.SUCCESS){
                Log.i(TAG, "received captcha success");
                LoginEvent evt = new LoginEvent(connTrigger, net, amIonReq.config);
                evt.mAccumulator = mAccumulator;
                postEvent(evt);
            } else if(humanVerifyEvent.callback == OnCaptchaResultCallback.CaptchaOutcome.FAILED){
                Log.i(TAG, "received, captcha failed");
                broadcastConnectionEvent(ConnectionEventType.CAPTCHA_FAILED, net);
                failLogin(26006, connTrigger,
                        net, requiresHumanVerify(amIonReq));
            } else if(humanVerifyEvent.callback == OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT){
                Log.i(TAG, "received, captcha timeout");
                broadcastConnectionEvent(ConnectionEventType.CAPTCHA_TIMEOUT, net);
                failLogin(26007, connTrigger,
                        net, requiresHumanVerify(amIonReq));
            }
        }
    }

    public final void failLogin(int errorCode, ConnectionTrigger connTrigger, WiFiNetwork net, boolean requiresHumanVerify) {
        int connectionStatusCode = errorCode;
        // Writes status 0 with the error code before posting, so the accumulator attached to the
        // event already carries it.
        setConnectionStatus(mAccumulator, 0, connectionStatusCode);
        LoginFailedEvent loginFailedEvent
                = new LoginFailedEvent(errorCode, accessType, connTrigger, net, null, requiresHumanVerify);
        loginFailedEvent.mAccumulator = mAccumulator;
        postEvent(loginFailedEvent);
    }

    /**
     * Reads the SMC credential flag of the request's credentials.
     * @param amIonReq The pending request.
     * @return the credential flag, or false when the request has no credentials.
     */
    public final boolean requiresHumanVerify(AmIonRequest amIonReq) {
        return amIonReq.credentials != null ? amIonReq.credentials.hasSmcCredential : false;
    }

    @Override
    public void onTimeout() {
        Log.i(TAG, "Captcha Timeout occurred");
        // A state timeout is handled exactly like a TIMEOUT outcome from the captcha, with code
        // 26007.
        AmIonRequest amIonReq = (AmIonRequest) mPayload;
        WiFiNetwork net = (WiFiNetwork) amIonReq.network;
        ConnectionTrigger connTrigger = amIonReq.session;
        broadcastConnectionEvent(ConnectionEventType.CAPTCHA_TIMEOUT, net);
        failLogin(26007, connTrigger,
                net, requiresHumanVerify(amIonReq));
    }


    @Override
    public void onEnter() {
        super.onEnter();

        // Subscribing before the activity starts means a result event arriving after launch
        // reaches this listener.
        captchaListener = new CaptchaResultListener();
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, captchaListener);

        final AmIonRequest amIonReq = (AmIonRequest)mPayload;
        WiFiNetwork network = (WiFiNetwork)amIonReq.network;
        accessType = network.getAccessType();

        Intent captchaIntent = new Intent("com.renberen.captcha.action.LAUNCH");
        boolean captchaModuleAvailable = false;
        PackageManager packageManager = mAppContext.getPackageManager();
        // resolveActivity returns null when no activity handles the action, and startActivity
        // would then throw ActivityNotFoundException. This check turns that case into an ordinary
        // login failure.
        if (packageManager.resolveActivity(captchaIntent,0) != null) {
            captchaModuleAvailable = true;
        }
        if (captchaModuleAvailable) {
            captchaIntent.setClass(mAppContext, CaptchaActivity.class);
            captchaIntent.putExtra(CaptchaActivity.networkNameExtra,network.ssid);
            captchaIntent.putExtra(CaptchaActivity.captchaResultExtra,new CaptchaCallbackListener());
            captchaIntent.putExtra(CaptchaActivity.loggerExtra,new RENBERENLogger());
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context. CLEAR_TOP brings an existing captcha activity in the task to
            // the top instead of stacking another.
            captchaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mAppContext.startActivity(captchaIntent);
        } else {
            Log.i(TAG, "captcha activity not present, aborting login");
            ConnectionTrigger connTrigger = amIonReq.session;
            broadcastConnectionEvent(ConnectionEventType.CAPTCHA_FAILED, network);
            
            failLogin(26006, connTrigger,
                    network, requiresHumanVerify(amIonReq));
        }
    }

    @Override
    public void onExit() {
        EventCenter.getInstance().unsubscribe( captchaListener);
    }
}
