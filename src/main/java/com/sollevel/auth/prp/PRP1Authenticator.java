/*
 * Runs a captive-portal style login as a small state machine: login() posts a lookup event
 * carrying the network's PRP configs, and the lookup state picks one config, either by fetching an
 * airline code from a policy URL or by asking a web activity which configured regex matches the
 * portal page. It falls back to the first required config. The login state then opens the web
 * activity with that config and the stored credentials. Display and status events broadcast by the
 * activity move the machine on, and the final done event is turned into an authenticator
 * notification. One diagnostics accumulator is passed from event to event so each state writes to
 * the same record.
 */
package com.sollevel.auth.prp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.resources2.StringResIds;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import auth.AuthService;
import auth.LoginRequest;
import auth.prelogin.PreLoginMessage;
import auth.prelogin.PreLoginReply;
import app.solnenex.activity.ProbeInfo;
import app.config.NetworkRecord;
import inflight.policy.AuthServicePolicy;
import app.events.EventCenter;
import app.receiver.EventListener;
import logging.connection.ConnectionLogger;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.ResponseListener;
import app.sqm2.ClientUtil;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.statemachine2.StatePayload;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives Idle, Lookup, Login and WebviewDisplay states; only the three transitions in
 * initializeTransitionTable are registered, so events arriving in any other state do not move the
 * machine.
 */
public class PRP1Authenticator extends StateMachine implements AuthService {
    public ExitState exitState;
    public IdleState idleState;
    public WebviewDisplayState webviewDisplayState;
    public LoginState loginState;
    public LookupState lookupState;

    /**
     * Set by login() and, with userName and password from setUserCreds, copied into every login
     * payload by onEvent.
     */
    public String ssid;
    public String userName;
    public String password;
    /**
     * Attached to the first lookup event; every state afterwards copies its mAccumulator onto the
     * event it posts, so the whole flow reports into this one accumulator.
     */
    public Accumulator accumulator;

    private static final String TAG = "PRP1Authenticator";

    public PRP1Authenticator(Context context) {
        super(context, TAG, TAG);
    }

    @Override
    public void setUserCreds(String user, String password, boolean updated) {
        userName =user;
        this.password = password;
    }

    @Override
    public void login(LoginRequest login) {
        // Only a PreLoginMessage carries the PRP config list and policy API this flow needs;
        // anything else is logged and dropped without changing state.
        if (login == null || !(login instanceof PreLoginMessage)) {
            ConnectionLogger.error(TAG, "Cannot perform login. Login info not of proper type");
            return;
        }

        PreLoginMessage preLoginMsg = (PreLoginMessage)login;
        // Remembered here because the login payload is built later inside LookupState, which has
        // no access to the original message.
        ssid = preLoginMsg.name;

        // The message's entries become the candidate configs and its state field becomes the
        // policy API whose URL may resolve an airline code.
        StateMachineEvent ev = new PRPLookupEvent(preLoginMsg.entries, preLoginMsg.state);
        ev.mAccumulator = accumulator;
        postEvent(ev, 0,MY_EVENT);
    }

    @Override
    public void logoff(String s) {

    }

    @Override
    public void setTLSProtocols(String[] strings) {

    }

    @Override
    public void setSessionId(String s) {

    }

    @Override
    public void setAuthRetryEnabled(boolean b) {

    }

    @Override
    public void setAllowedInSecureLogin(boolean b) {

    }

    @Override
    public void setAuthTimeout(int i) {

    }

    @Override
    public void setConnectionFlowAccumulator(Accumulator accumulator) {

    }

    @Override
    public void initialize() {
        super.start();
    }

    @Override
    public void uninitialize() {
        ConnectionLogger.info(TAG, new Object[]{"Shutting down.."});

        // Broadcasts an abort action before shutting down, so any running web login activity
        // listening for it can stop.
        mContext.sendBroadcast(new Intent("com.smcore.auth.fhis.ABORT_FHIS2"));
        super.shutdown();
    }

    @Override
    public void createStates() {
        idleState = new IdleState(this);
        exitState = new ExitState(this);
        lookupState = new LookupState(this);
        loginState = new LoginState(this);
        webviewDisplayState = new WebviewDisplayState(this);
    }

    @Override
    public app.statemachine2.State getInitialState() {
        return idleState;
    }

    @Override
    public app.statemachine2.State getFinalState() {
        return exitState;
    }

    @Override
    public void initializeTransitionTable() {
        // Lookup only starts from Idle, and login and web display only follow in that order.
        addTransition(PRPLookupEvent.class, idleState, lookupState);
        addTransition(PRPLoginEvent.class, lookupState, loginState);
        addTransition(PRPWebviewDisplayEvent.class, loginState, webviewDisplayState);

        // Arms a timeout on the display state; if no status arrives in time,
        // WebviewDisplayState.onTimeout reports failure.
        setStateTimeout(webviewDisplayState, 300);
    }

    @Override
    public String getOwnerName() {
        return TAG;
    }

    @Override
    public void setAccumulator(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public boolean onEvent(StateMachineEvent stateMachineEvent) {
        // PRPLoginEvent is created in LookupState.postLogin without credentials, so they are
        // filled in here from the machine's own fields before the login state reads the payload.
        if (stateMachineEvent instanceof PRPLoginEvent) {
            LoginPayload loginPayload = (LoginPayload)((PRPLoginEvent) stateMachineEvent).mPayload;
            loginPayload.userName = userName;
            loginPayload.ssid = ssid;
            loginPayload.password = password;
        }

        // Turns the final result code into a PRPAuthNotification broadcast; the success flag is
        // not forwarded, only the code.
        if (stateMachineEvent instanceof PRPLoginDoneEvent) {
            //broadcast notification back
            LoginDonePayload loginDonePayload = (LoginDonePayload)((PRPLoginDoneEvent)stateMachineEvent).mPayload;
            PRPAuthNotification authNotification = new PRPAuthNotification(loginDonePayload.resultCode);
            // broadcast AuthNotification
            OMAuthenticatorEvent authenticatorEvent = new OMAuthenticatorEvent(authNotification);
            EventCenter.getInstance().broadcast(authenticatorEvent);
        }
        // Every event is accepted; returning true does not depend on its type.
        return true;
    }

    /**
     * Chooses which PRP config to log in with, in the order airline code, then regex match on the
     * portal page, then first required config.
     */
    private static class LookupState extends app.statemachine2.State{

        public LookupState(StateMachine stateMachine) {
            super("PRPLookupState", stateMachine);
        }

        /**
         * Configs with value "regex" keep their pattern in type; e.g. [{regex, "a.*"}, {required}]
         * launches a lookup for ["a.*"], while a list with no regex config logs in directly with
         * the first required one.
         */
        public final void startRegexLookup(List<NetworkRecord.PrpAuthConfig> configs) {

            //check if there are regex configs
            ArrayList<String> regexes = new ArrayList<>();
            for (NetworkRecord.PrpAuthConfig config : configs) {
                if (config.value.equals("regex")) {regexes.add(config.type);}
            }

            //if there are no regex configs, log in with the first required config
            if (regexes.size() > 0) {
                //subscribe to lookup result event
                unsubscribeLookupListener();
                lookupListener = new LookupResultListener();
                EventCenter.getInstance().subscribe(LookupResultEvent.class, lookupListener);

                Bundle b = new Bundle();
                b.putString("action", "lookup");
                // The activity starts from this fixed resource URL and receives the regexes to
                // test against the first page it loads.
                b.putString("initialUrl", mAppContext.getString(StringResIds.am_i_on_url));
                b.putStringArrayList("regexes", regexes);

                Intent intent = new Intent(mAppContext, PRP1LoginActivity.class);
                intent.putExtras(b);
                // CLEAR_TOP starts the lookup with a fresh activity on top; the login state later
                // reuses it by reordering it to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mAppContext.startActivity(intent);
            } else {loginWithConfigs(configs, false);}
        }

        /**
         * Receives the activity's LookupResultEvent and turns the matched regex, or null for no
         * match, into a login.
         */
        private class LookupResultListener extends EventListener {

            @Override
            public void onEvent(OMEvent event) {
                LookupResultEvent lre = (LookupResultEvent)event;
                NetworkRecord.PrpAuthConfig selectedNrc = null;

                // Reads the same configs that drove the lookup, taken from the payload of the
                // event that entered this state.
                List<NetworkRecord.PrpAuthConfig> configs = ((LookupPayload)mPayload).prpConfigs;

                if (LookupResultEvent.getMatchedRegex(lre) != null) {
                    for (NetworkRecord.PrpAuthConfig config : configs) {
                        // Matches by comparing the stored pattern string, so the first regex
                        // config whose type equals the reported regex is chosen.
                        if (config.value.equals("regex") && config.type.equals(LookupResultEvent.getMatchedRegex(lre))) {
                            selectedNrc = config.clone();
                            break;
                        }
                    }
                }

                // Passes true so the login state reuses the lookup activity; with no match it
                // falls back to the first required config, again reusing it.
                if (selectedNrc != null) {postLogin(selectedNrc, true);}
                else {loginWithConfigs(configs, true);}
            }
        }

        /**
         * Fetches the airline code over HTTP and hands it back to the lookup state through a weak
         * reference, so a pending request does not keep the state alive; if the state is gone the
         * result is dropped.
         */
        private class AirlineCodeListener implements ResponseListener {

            public final WeakReference<LookupState> lookupState;

            public AirlineCodeListener(LookupState ls) {lookupState = new WeakReference<>(ls);}

            public final void fetch(String url, String ua) {
                OkHttpClientImpl httpClient = new OkHttpClientImpl(
                        null,
                        true,
                        null,
                        true,
                        60,
                        60,
                        true,
                        true,
                        false,
                        null);

                // The response arrives asynchronously in onResponse.
                httpClient.getAsync(-1, url, ua, null, this);
            }

            @Override
            public void onResponse(HttpResponse2 httpResponse2) {

                String ac = null;

                // Any failed request, empty body, or JSON missing Response.flightInfo.airlineCode
                // leaves ac null, which resolveAirlineCode treats as no match.
                if (httpResponse2.isSuccess() && httpResponse2.responseBody != null) {
                    try {
                        JSONObject json = new JSONObject(httpResponse2.responseBody);
                        ac = json.getJSONObject("Response").getJSONObject("flightInfo").getString("airlineCode");
                    } catch (JSONException e) {
                        ConnectionLogger.error("PRPLookupState", e.getMessage());
                    }
                }

                if (lookupState.get() != null) {LookupState.resolveAirlineCode(lookupState.get(), ac);}
            }
        }

        /**
         * Logs in with the first config marked required; the recycleState flag is passed through
         * to choose how the login activity is launched.
         */
        public final void loginWithConfigs(List<NetworkRecord.PrpAuthConfig> configs, boolean recycleState) {
            //find first required config

            NetworkRecord.PrpAuthConfig nrc = null;
            for (NetworkRecord.PrpAuthConfig config : configs) {
                if (config.required) {
                    nrc = config;
                    break;
                }
            }

            if (nrc != null) {postLogin(nrc, recycleState);}
            else {
                //probably an invalid configuration. login will fail
                ConnectionLogger.info("PRPLookupState", new Object[]{"No valid PRP configuration present. Failing"});
            }
        }

        /**
         * The chosen config's name is parsed as JSON into an FHISConfig tagged as a PRP source
         * before being sent on with the login event.
         */
        public final void postLogin(NetworkRecord.PrpAuthConfig input, boolean recycleState) {
            FHISConfig config;
            config = FHISConfig.parseJson(-1, input.name, FHISConfig.ConfigSource.PRP);

            StateMachineEvent loginEvent = new PRPLoginEvent(config, recycleState, null);
            loginEvent.mAccumulator = mAccumulator;
            super.postEvent(loginEvent);
        }

        /**
         * Example: configs [{airline_code, "XY"}, {regex, "a.*"}, {required}] with ac "XY" log in
         * with the first config; with ac null or "ZZ" the regex lookup starts instead.
         */
        public static void resolveAirlineCode(LookupState ls, String ac) {
            // check if we have an airline_code config present
            // else, go ahead with regex lookup
            // or just try with the first required PRP config


            List<NetworkRecord.PrpAuthConfig> configs = ((LookupPayload)ls.mPayload).prpConfigs;

            boolean found = false;

            for (NetworkRecord.PrpAuthConfig config : configs) {
                if (config.value.equals("airline_code")) {
                    if (ac != null && config.type.equals(ac)) {
                        found = true;
                        // Passes false because no lookup activity was started on this path, so the
                        // login activity is launched with CLEAR_TOP.
                        ls.postLogin(config, false);
                        break;
                    }
                }
            }

            if (!found) { ls.startRegexLookup(configs); }
        }

        @Override
        public void onEnter() {
            // Clears a listener left from an earlier visit before deciding how to choose the
            // config.
            unsubscribeLookupListener();

            LookupPayload payload = (LookupPayload)mPayload;
            List<NetworkRecord.PrpAuthConfig> configs = payload.prpConfigs;
            AuthServicePolicy.Api api = payload.policyApi;

            // The airline-code fetch is only attempted when the policy API has a URL and at least
            // one config uses value "airline_code"; otherwise the regex lookup runs straight away.
            if (api != null && api.url != null) {
                boolean found = false;
                for (NetworkRecord.PrpAuthConfig config : configs) {
                    if (config.value.equals("airline_code")) {
                        found = true;
                        break;
                    }
                }

                //resolve airline code into config
                if (found) {
                    AirlineCodeListener acListener = new AirlineCodeListener(this);
                    acListener.fetch(api.url, api.userAgent);
                } else {startRegexLookup(configs);}

            } else { startRegexLookup(configs); }
        }

        public LookupResultListener lookupListener;

        @Override
        public void onExit() {
            unsubscribeLookupListener();
        }

        /**
         * Safe to call repeatedly; the field is nulled so a second call does nothing.
         */
        public final void unsubscribeLookupListener() {
            if (lookupListener != null) { EventCenter.getInstance().unsubscribe(lookupListener); }
            lookupListener = null;
        }
    }

    /**
     * Opens the web login activity with the chosen config and credentials, then waits for display
     * and status events from it.
     */
    private static class LoginState extends WebviewState {
        public FHISConfig config;

        public LoginState(StateMachine stateMachine) {
            super("PRPLoginState", stateMachine);
        }

        @Override
        public void onWebviewDisplay(WebviewDisplayEvent event) {
            ConnectionLogger.info("PRPLoginState", new Object[]{"Received display event : ", WebviewDisplayEvent.getValue(event)});

            StateMachineEvent ev = new PRPWebviewDisplayEvent(WebviewDisplayEvent.getValue(event));
            ev.mAccumulator = mAccumulator;
            super.postEvent(ev);
        }

        @Override
        public void onEnter() {
            // Clears listeners and the previous config before super.onEnter subscribes fresh
            // listeners for this visit.
            unsubscribeStatusListener();
            unsubscribeDisplayListener();
            statusListener = null;
            displayListener = null;
            config = null;

            super.onEnter();

            LoginPayload lp = (LoginPayload)mPayload;
            config = lp.config;
            Bundle b = new Bundle();
            // Passes the config, ssid, credentials and "login" action to the activity; the ssid
            // and credentials were filled in by the authenticator's onEvent.
            b.putParcelable("config", config);
            b.putString("ssid", lp.ssid);
            b.putString("un", lp.userName);
            b.putString("pwd", lp.password);
            b.putString("action", "login");
            b.putString("initialUrl", mAppContext.getString(StringResIds.am_i_on_url));


            Intent intent = new Intent(mAppContext, PRP1LoginActivity.class);
            intent.putExtras(b);
            // newTask true (after a regex lookup) brings the existing lookup activity to the
            // front; false starts it with CLEAR_TOP.
            intent.setFlags(lp.newTask ?
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mAppContext.startActivity(intent);
        }

        @Override
        public void onWebviewStatus(WebviewStatusEvent event) {
            ConnectionLogger.info("PRPLoginState", new Object[]{
                    String.format("Received result : %s with %d status code",
                            WebviewStatusEvent.getSuccess(event),
                            WebviewStatusEvent.getStatusCode(event))});

            // A status event here means the login finished before any display event, so the result
            // is recorded and reported directly from this state.
            recordConnectionStatus(WebviewStatusEvent.getSuccess(event) ? "1" : "0", WebviewStatusEvent.getStatusCode(event));
            postLoginDone(WebviewStatusEvent.getSuccess(event), WebviewStatusEvent.getStatusCode(event));
        }
    }

    /**
     * Entered once the activity has shown its page; it keeps listening for status and fails the
     * login if its timeout expires first.
     */
    private static class WebviewDisplayState extends WebviewState {

        public WebviewDisplayState(StateMachine stateMachine) {
            super("PRPWebviewDisplayState", stateMachine);
        }

        @Override
        public void onEnter() {
            super.onEnter();
        }

        /**
         * Further display events are only logged, since this state is already the display state.
         */
        @Override
        public void onWebviewDisplay(WebviewDisplayEvent event) {
            ConnectionLogger.info("PRPWebviewDisplayState", new Object[]{"received display event"});
        }

        @Override
        public void onTimeout() {
            // A timeout is reported as failure with status code 28012, both in diagnostics and in
            // the done event.
            recordConnectionStatus("0", 28012);
            StateMachineEvent ev = new PRPLoginDoneEvent(false, 28012);
            ev.mAccumulator = mAccumulator;
            super.postEvent(ev);
        }

        @Override
        public void onWebviewStatus(WebviewStatusEvent event) {
            ConnectionLogger.info("PRPWebviewDisplayState", new Object[]{
                    String.format("Received result : %s with %d status code",
                            WebviewStatusEvent.getSuccess(event),
                            WebviewStatusEvent.getStatusCode(event))});

            recordConnectionStatus(WebviewStatusEvent.getSuccess(event) ? "1" : "0", WebviewStatusEvent.getStatusCode(event));
            postLoginDone(WebviewStatusEvent.getSuccess(event), WebviewStatusEvent.getStatusCode(event));
        }
    }

    /**
     * Shared base for the two states that follow the web activity: it subscribes to display and
     * status events on entry, forwards them to the abstract handlers and unsubscribes on exit.
     */
    private abstract static class WebviewState extends app.statemachine2.State {

        public WebviewState(String name, StateMachine sm) {
            super(name, sm);
        }

        @Override
        public void onEnter() {
            unsubscribeDisplayListener();
            displayListener = new WebviewDisplayListener();
            EventCenter.getInstance().subscribe(WebviewDisplayEvent.class, displayListener);

            // Each entry replaces any earlier subscription so events are never delivered twice.
            unsubscribeStatusListener();
            statusListener = new AirlineStatusListener();
            EventCenter.getInstance().subscribe(WebviewStatusEvent.class, statusListener);
        }

        @Override
        public void onExit() {
            unsubscribeDisplayListener();
            unsubscribeStatusListener();
        }

        public abstract void onWebviewDisplay(WebviewDisplayEvent event);
        public abstract void onWebviewStatus(WebviewStatusEvent event);

        /**
         * Posts the result as a done event; the authenticator's onEvent converts it into the
         * outgoing notification.
         */
        public void postLoginDone(boolean success, int statusCode) {
            StateMachineEvent ev = new PRPLoginDoneEvent(success, statusCode);
            ev.mAccumulator = mAccumulator;
            super.postEvent(ev);
        }

        /**
         * Adds five diagnostic entries; the status code is stored twice, as connectionStatusCode
         * and sqmFhisErrorCode, with end time in both GMT text and epoch milliseconds.
         */
        public void recordConnectionStatus(String status, int statusCode) {
            ConnectionLogger.info(TAG, new Object[]{"SQM_CODE: ", statusCode});
            mAccumulator.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(statusCode)));
            mAccumulator.addChild(new LeafAccumulator("connectionStatus", status));
            mAccumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
            mAccumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            mAccumulator.addChild(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(statusCode)));
        }

        public AirlineStatusListener statusListener;
        public WebviewDisplayListener displayListener;

        /**
         * Inner listeners call the handler of the state instance that subscribed them.
         */
        private class WebviewDisplayListener extends EventListener {

            @Override
            public void onEvent(OMEvent event) {
                WebviewDisplayEvent ev = (WebviewDisplayEvent)event;
                onWebviewDisplay(ev);
            }
        }

        private class AirlineStatusListener extends EventListener {

            @Override
            public void onEvent(OMEvent event) {
                WebviewStatusEvent ev = (WebviewStatusEvent)event;
                onWebviewStatus(ev);
            }
        }

        public void unsubscribeStatusListener() {
            if (statusListener != null) {EventCenter.getInstance().unsubscribe(statusListener);}
            statusListener = null;
        }

        public void unsubscribeDisplayListener() {
            if (displayListener != null) {EventCenter.getInstance().unsubscribe(displayListener);}
            displayListener = null;
        }
    }

    /**
     * Broadcast by the web activity when its scripts finish; the activity sends value 1.
     */
    static class WebviewDisplayEvent extends OMEvent {

        public final int value;

        public static int getValue(WebviewDisplayEvent event) {return event.value;}

        public WebviewDisplayEvent(int v) {
            value = v;
        }
    }

    /**
     * Broadcast by the web activity with the login outcome and the status code to report.
     */
    static class WebviewStatusEvent extends OMEvent {

        public final boolean success;
        public final int statusCode;

        public static boolean getSuccess(WebviewStatusEvent event) {
            return event.success;
        }

        public static int getStatusCode(WebviewStatusEvent event) {
            return event.statusCode;
        }

        public WebviewStatusEvent(boolean success, int code, ProbeInfo info) {
            this.success = success;
            this.statusCode = code;
        }
    }

    /**
     * Broadcast by the web activity after the lookup page; matchedRegex is null when no pattern
     * matched.
     */
    static class LookupResultEvent extends OMEvent {
        public final String matchedRegex;

        public static String getMatchedRegex(LookupResultEvent lookup) {
            return lookup.matchedRegex;
        }

        public LookupResultEvent(String regex) {
            matchedRegex = regex;
        }
    }

    private static class IdleState extends app.statemachine2.State {

        public IdleState(StateMachine stateMachine) {
            super("IdleState", stateMachine);
        }
    }

    private static class ExitState extends app.statemachine2.State {

        public ExitState(StateMachine stateMachine) {
            super("ExitState", stateMachine);
        }
    }

    private static class WebviewDisplayPayload extends StatePayload {
        public WebviewDisplayPayload(int displayId, PreLoginReply preLoginReply) {
            super();
        }
    }

    /**
     * Filled in two steps: config and newTask at construction, ssid and credentials later by the
     * authenticator's onEvent.
     */
    private static class LoginPayload extends StatePayload {
        public final FHISConfig config;
        public String userName;
        public String ssid;
        public String password;
        /**
         * True when the login follows a regex lookup, which selects the REORDER_TO_FRONT launch.
         */
        public final boolean newTask;

        public LoginPayload(FHISConfig config, boolean newTask, PreLoginReply preLoginReply) {
            super();
            this.config = config;
            this.newTask = newTask;
        }
    }

    /**
     * Input to the lookup state: candidate configs plus the policy API used for the airline-code
     * fetch.
     */
    private static class LookupPayload extends StatePayload {
        public final AuthServicePolicy.Api policyApi;
        public final List<NetworkRecord.PrpAuthConfig> prpConfigs;

        public LookupPayload(List<NetworkRecord.PrpAuthConfig> p, AuthServicePolicy.Api pa, PreLoginReply preLoginReply) {
            super();
            prpConfigs = p;
            policyApi = pa;
        }
    }

    private static class LoginDonePayload extends StatePayload {
        public final int resultCode;

        public LoginDonePayload(boolean success, int r, PreLoginReply preLoginReply) {
            super();
            resultCode = r;
        }
    }

    private static class PRPWebviewDisplayEvent extends StateMachineEvent {

        public PRPWebviewDisplayEvent(int displayId) {
            super("PRPWebviewDisplayEvent");
            mPayload = new WebviewDisplayPayload(displayId, null);
        }
    }

    /**
     * new_task is stored as LoginPayload.newTask.
     */
    private static class PRPLoginEvent extends StateMachineEvent {
        public PRPLoginEvent(FHISConfig config, boolean new_task, PreLoginReply preLoginReply) {
            super("PRPLoginEvent");
            mPayload = new LoginPayload(config, new_task, null);
        }
    }

    private static class PRPLoginDoneEvent extends StateMachineEvent {
        public PRPLoginDoneEvent(boolean s, int r) {
            super("PRPLoginDoneEvent");
            mPayload = new LoginDonePayload(s, r, null);
        }
    }

    private static class PRPLookupEvent extends StateMachineEvent {
        public PRPLookupEvent (List<NetworkRecord.PrpAuthConfig> configs, AuthServicePolicy.Api api) {
            super("PRPLookupEvent");
            mPayload = new LookupPayload(configs, api, null);
        }
    }
}
