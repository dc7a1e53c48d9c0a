/*
 * Logout phase of the connection state machine, reusing the authenticating state's notification
 * callbacks. On entry it broadcasts LOGGING_OUT, obtains an authenticator for the request's access
 * type and starts a logoff. That logoff uses either the URL stored in policy preferences for the
 * SSID, or no URL. Only the FLT2, GIS and DS notifications respond: each logs the status and then
 * posts LogoutCompleteEvent, while the other callbacks are empty and end nothing here.
 */
package app.connection.states;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.statemachine.StateMachineEvent;

import auth.AuthService;
import app.config.PolicyPreferences;
import app.connection.AuthenticatorFactory;
import app.connection.ConnectionManager;
import wifi.network.WiFiNetwork;
import net.rentarex.AuthMethodRequest;
import logging.connection.ConnectionLogger;
import app.network.NetworkService;
import connection.policy.CMPolicyManager;
import app.wlan.types.AccessType;
import app.wlan.types.ConnectionEventType;
import app.wlan.types.ConnectionTrigger;

public class LoggingOutState extends AuthenticatingState {


    public LoggingOutState(ConnectionManager sm) {
        super("LoggingOutState", sm);
    }

    private void postLogoutComplete() {
        // The completion event takes the session trigger from the request but uses the network
        // that NetworkService reports as active, not the one in the payload.
        AuthMethodRequest amr = (AuthMethodRequest) mPayload;
        NetworkService ns = NetworkService.getInstance(mAppContext);
        WiFiNetwork wn = ns.getActiveNetwork();

        ConnectionTrigger target = amr.session;
        StateMachineEvent sme = new LogoutCompleteEvent(target, wn);
        sme.mAccumulator = mAccumulator;
        super.postEvent(sme);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        AuthMethodRequest lrp = (AuthMethodRequest) mPayload;
        if (lrp == null) {
            ConnectionLogger.e(TAG, "received null LoginResultPayload");
            return;
        }

        WiFiNetwork wn = (WiFiNetwork) lrp.getNetwork();
        super.broadcastConnectionEvent(ConnectionEventType.LOGGING_OUT, wn);
        AccessType authMethod = lrp.authMethod;
        wn = (WiFiNetwork) lrp.getNetwork();

        AuthService auth = AuthenticatorFactory.getAuthenticator(authMethod, mAppContext);

        // The cases match on the enum's declaration position, so reordering AccessType constants
        // changes which method takes which branch. Ordinals 4, 6, 7 and 8 log off through a URL, 5
        // uses the DS logoff, and any other value only logs an error and starts no logoff.
        switch (authMethod.ordinal()) {
            // methods that log off through the configured logoff URL
            case 4:
            case 6:
            case 7:
            case 8:
            {
                // Loading the preferences fills the static PolicyPreferences.preferences read
                // next. The key is the SSID plus .logoff, so SSID guest gives guest.logoff, and
                // the default is an empty string when it is unset.
                PolicyPreferences pp = new PolicyPreferences();
                pp.load(mAppContext);
                String logoffUrl = PolicyPreferences.preferences.getString(wn.ssid+".logoff", "");
                // The TLS protocols configured in the policy for this SSID are set before the
                // logoff request is made.
                auth.setTLSProtocols( CMPolicyManager.getInstance().getTLSProtocols( wn.ssid) );
                auth.logoff(logoffUrl);
                ConnectionLogger.i(TAG, String.format("initiated logout for method: %s", authMethod));
                break;
            }
            case 5: // DS
                // The DS authenticator is given a null URL instead of a configured one.
                auth.logoff(null);
                ConnectionLogger.i(TAG, "initiated logout for method: DS");
                break;
            default:
                ConnectionLogger.e(TAG, String.format("invalid logout call for method: %s", authMethod));
        }
    }

    /**
     * These empty callbacks mean captcha, FHIS, FHIS2, FLT1 and PRP results post no completion
     * while logging out.
     */
    @Override
    public void onCaptchaNotification(CaptchaNotification res) {
    }

    @Override
    public void onFHISAuthNotification(FHISAuthNotification res) {
    }

    @Override
    public void onFHIS2AuthNotification(FHIS2AuthNotification res) {
    }

    @Override
    public void onFLT1AuthNotification(FLT1AuthNotification res) {
    }

    @Override
    public void onFLT2AuthNotification(FLT2AuthNotification res) {
        // A null result is logged but still posts completion, so this callback always ends the
        // logout.
        if (res == null) {
            ConnectionLogger.e(TAG, "received null gis auth result during logoff");
        } else {
            int code = res.getStatus();
            String msg = "FLT2 logoff success";
            // Status 150 keeps the success message. Any other code only changes the log text, and
            // completion is posted either way.
            switch (code) {
                case 150:
                    break;
                default:
                    msg = String.format("Sending logout success for unhandled GIS response code= %d", code);
                    break;
            }
            ConnectionLogger.i(TAG, msg);
        }
        postLogoutComplete();
    }

    @Override
    public void onGisAuthNotification(GisAuthNotification res) {
        if (res == null) {
            ConnectionLogger.e(TAG, "received null gis auth result during logoff");
        } else {
            int code = res.getStatus();
            String msg = "GIS logoff success";
            switch (code) {
                case 150:
                    break;
                default:
                    msg = String.format("Sending logout succes for unhandled GIS response code= %d", code);
                    break;
            }
            ConnectionLogger.i(TAG, msg);
        }

        postLogoutComplete();
    }

    @Override
    public void onPRP1AuthNotification(PRPAuthNotification res) {
    }

    @Override
    public void onDSAuthNotification(DSAuthNotification res) {
        if (res == null) {
            ConnectionLogger.e(TAG, "received null Ixvirio auth result during logff");
        } else {
            int code = res.getStatus();
            String msg = "Ixvirio logof success";
            // For DS the success status is 20; any other code still leads to completion.
            switch (code) {
                case 20:
                    break;
                default:
                    msg = String.format("Sending logout succes for unhandled Ixvirio response code= %d", code);
            }
            ConnectionLogger.i(TAG, msg);
        }

        postLogoutComplete();
    }
}
