/*
 * Drives a login against a Wi-Fi network by trying each configuration in a ConfigGroup in turn,
 * with an optional probe as fallback. login stores the group and its iterator, and tryNextConfig
 * posts a LoginEvent for the next config that has actions. The blob-execution state launches an
 * activity and waits for its result event. Ambiguous results go through an Am-I-On connectivity
 * check. A failed attempt loops back through onEvent to tryNextConfig, and success, an exhausted
 * list or a finished probe is broadcast as an OMAuthenticatorEvent. All attempts and final status
 * are written into the shared Accumulator tree.
 */
package com.sollevel.auth.fhis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.auth.AuthNotification;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.StringUtils;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import app.statemachine2.StatePayload;
import app.resources2.StringResIds;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.solnenex.activity.ConfigGroup;
import app.solnenex.activity.ProbeInfo;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import logging.connection.ConnectionLogger;
import openmobile.session.amiontest.AmIOnTester;
import app.receiver.EventListener;
import auth.AuthService;
import auth.LoginRequest;

import java.util.Iterator;

public class FHIS2Authenticator extends StateMachine implements AuthService {
    private static final String TAG = "SMC.FHIS2Authenticator";

    /**
     * The group passed to the last login; tryNextConfig reads its pending flag to decide whether
     * to fall back to a probe.
     */
    public ConfigGroup mLoginInfo;

    public String loginId;
    /**
     * Walks the group's configs across attempts and is shared state between login and every
     * failed-attempt callback; each config is consumed once and never revisited.
     */
    public Iterator<FHISConfig> configIterator;
    /**
     * Set through setAccumulator and handed to every posted event; reportError calls addChild on
     * it directly, so it must be set before a login can fail.
     */
    public Accumulator accumulator;

    public IdleState idleState;
    public BlobExecutionState blobExecutionState;
    public AmIOnState amIOnState;
    public ExitState exitState;
    public ProbingState probingState;

    public FHIS2Authenticator(Context ctx) {
        super(ctx, TAG, TAG);
    }

    @Override
    public void createStates() {
        blobExecutionState = new BlobExecutionState(this);
        amIOnState = new AmIOnState(this);
        probingState = new ProbingState(this);
        idleState = new IdleState(this);
        exitState = new ExitState(this);
    }

    @Override
    public app.statemachine2.State getFinalState() {
        return exitState;
    }

    @Override
    public app.statemachine2.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return TAG;
    }

    @Override
    public void initialize() {
        start();
    }

    @Override
    public void initializeTransitionTable() {
        // Normal path: idle to blob execution on login, then either back to idle when the attempt
        // completes, or into the Am-I-On check. A later LoginEvent from the check state returns to
        // blob execution for the next config.
        addTransition(LoginEvent.class, idleState, blobExecutionState);
        addTransition(AmIOnEvent.class, blobExecutionState, amIOnState);
        addTransition(LoginEvent.class, amIOnState, blobExecutionState);
        // No transition is registered for AmIOnCompleteEvent, so the machine stays in the Am-I-On
        // state until the next LoginEvent or BeginProbeEvent moves it.
        addTransition(LoginAttemptCompleteEvent.class, blobExecutionState, idleState);

        // A probe can start from idle, blob execution or the Am-I-On check, because tryNextConfig
        // may fall back to probing after any of them.
        addTransition(BeginProbeEvent.class, idleState, probingState);
        addTransition(BeginProbeEvent.class, blobExecutionState, probingState);
        addTransition(BeginProbeEvent.class, amIOnState, probingState);
        addTransition(ProbeDoneEvent.class, probingState, idleState);
    }

    @Override
    public void login(LoginRequest credentials) {
        // Only a ConfigGroup carries the key and config list; any other request is refused at once
        // with 27001 and no state change.
        if (credentials instanceof ConfigGroup) {
            ConnectionLogger.info(TAG, "******** FHIS2Authenticator LOGIN ********");

            this.mLoginInfo = (ConfigGroup) credentials;
            ConfigGroup configGroup = this.mLoginInfo;

            loginId = configGroup.key;
            configIterator = configGroup.configs.iterator();

            // The first attempt passes againstDefaultConfig true and lastError -1; if the group
            // has nothing to try, reportError turns -1 into 27001, and an immediate probe gets the
            // longer timeout.
            tryNextConfig(true, -1, false);
        } else {
            ConnectionLogger.error(TAG, "Cannot perform login. Login info not of proper type");
            notifyConnectionManager(new FHIS2AuthNotification(27001));
        }
    }

    @Override
    public void uninitialize() {
        ConnectionLogger.info(TAG, "Shutting the Authenticator down..");
        // Leaves the current state first so blob-execution and probing unsubscribe their
        // EventCenter listeners before the abort broadcast goes out to any running activity.
        mCurrentState.onExit();

        Intent abortIntent = new Intent("com.smcore.auth.fhis.ABORT_FHIS2");
        mContext.sendBroadcast(abortIntent);
        shutdown();
    }

    @Override
    public void logoff(String sessionid) {
    }


    @Override
    public boolean onEvent(StateMachineEvent event) {
        // Both a direct attempt result and an Am-I-On result end the same way: success notifies
        // with the mapped code, failure moves on to the next config and carries the mapped code as
        // lastError.
        if (event instanceof LoginAttemptCompleteEvent) {
            StatePayload payload = ((LoginAttemptCompleteEvent) event).mPayload;
            if (payload instanceof ResultPayload) {
                ResultPayload result = (ResultPayload) payload;
                if (result.success) {
                    notifyConnectionManager(new FHIS2AuthNotification(result.errorCode));
                } else {
                    tryNextConfig(false, result.errorCode, result.success);
                }
            }
        } else if (event instanceof AmIOnCompleteEvent) {
            StatePayload payload = ((AmIOnCompleteEvent) event).mPayload;
            if (payload instanceof ResultPayload) {
                ResultPayload result = (ResultPayload) payload;
                if (result.success) {
                    notifyConnectionManager(new FHIS2AuthNotification(result.errorCode));
                } else {
                    tryNextConfig(false, result.errorCode, result.success);
                }
            }
        } else if (event instanceof ProbeDoneEvent) {
            // The cast assumes a ProbeDoneEvent always holds a ResultPayload, as its constructor
            // builds; the probe result is reported whether it succeeded or not, with no further
            // config tried.
            ResultPayload payload = (ResultPayload) event.getPayload();
            notifyConnectionManager(new FHIS2AuthNotification(payload.errorCode));
        }

        // Always returns true, for every event type including ones no branch handles.
        return true;
    }

    /**
     * Advances the shared iterator by one config. A config with actions gets a state timeout of 40
     * per action, for example 5 actions give 200, and a posted LoginEvent. With no actions or no
     * configs left, the pending flag decides between a probe and ending with
     * reportError(lastError). The method returns after posting, so only one attempt is in flight.
     */
    public final void tryNextConfig(boolean againstDefaultConfig, int lastError, boolean lastResult) {
        FHISConfig config;

        if (configIterator.hasNext()) {
            config = configIterator.next();

            ConnectionLogger.info(TAG, "Attempting login with ", config.toString());

            int stepCount = config.allActions.size();
            if (stepCount > 0) {
                setStateTimeout(blobExecutionState, stepCount * 40);
                LoginEvent event = new LoginEvent(loginId, config);
                event.mAccumulator = accumulator;
                postEvent(event, 0L, MY_EVENT);
                return;
            } else {
                // An empty config with pending false does not try the next config; it falls
                // through to reportError and ends the whole login.
                ConnectionLogger.info(TAG, "No actions present in config!!!");
                if (this.mLoginInfo.pending) {
                    startProbe(againstDefaultConfig);
                    return;
                }
            }
        } else if (this.mLoginInfo.pending) {
            ConnectionLogger.info(TAG, "Curation fallback enabled. Probing...");
            startProbe(againstDefaultConfig);
            return;
        } else {
            ConnectionLogger.info(TAG, "Auth failed!");
        }

        // Reached when the iterator is exhausted without a pending fallback, or on an empty config
        // without one; lastError is the mapped code of the last failed attempt, or -1 on the first
        // call.
        reportError(lastError);
    }

    public final void startProbe(boolean againstDefaultConfig) {
        ConnectionLogger.info(TAG, "Starting probe..");
        // The first probe straight from login gets 300, and a probe after failed attempts gets
        // 180.
        setStateTimeout(probingState, againstDefaultConfig ? 300 : 180);
        // The probe event carries loginId as its ssid and a null config; the null config later
        // makes launchActivity pick the probe activity.
        final BeginProbeEvent event = new BeginProbeEvent(loginId);
        event.mAccumulator = accumulator;
        postEvent(event, 0L, MY_EVENT);
    }

    public final void reportError(int fhisErrorCode) {
        // -1 marks "no attempt made yet" from login, so it becomes the generic 27001 code.
        if (fhisErrorCode == -1) {
            fhisErrorCode = 27001;
        }

        int sqmCode = fhisErrorCode;
        ConnectionLogger.info(TAG, "SQM_CODE: ", sqmCode);

        // Writes the same leaf names that BaseAuthState.addAuthenticationResult writes on success,
        // with connectionStatus fixed to "0" because this path only reports failure.
        accumulator.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
        accumulator.addChild(new LeafAccumulator("connectionStatus", "0"));

        accumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
        accumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        accumulator.addChild(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(fhisErrorCode)));
        notifyConnectionManager(new FHIS2AuthNotification(fhisErrorCode));
    }

    public void notifyConnectionManager(AuthNotification result) {
        // Delivered through the EventCenter singleton, not the state machine, so listeners outside
        // this class receive the final outcome.
        OMAuthenticatorEvent authEvent = new OMAuthenticatorEvent(result);
        EventCenter.getInstance().broadcast(authEvent);
    }


    @Override
    public void setAllowedInSecureLogin(boolean isAllowed) {

    }

    @Override
    public void setAuthRetryEnabled(boolean authRetryEnable) {

    }

    @Override
    public void setTLSProtocols(String[] arr) {

    }

    @Override
    public void setUserCreds(String username, String password, boolean savecreds) {

    }

    @Override
    public void setSessionId(String sessionId) {

    }

    @Override
    public void setAuthTimeout(int minutes) {

    }

    @Override
    public void setConnectionFlowAccumulator(Accumulator accumulator) {

    }

    @Override
    public void setAccumulator(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    /**
     * Posted to EventCenter with the raw action status and the page data gathered;
     * BlobExecutionState's listener turns it into onActionsComplete.
     */
    static class FHIS2ActionsCompleteEvent extends OMEvent {
        public final int statusCode;
        public final ProbeInfo result;

        public FHIS2ActionsCompleteEvent(int statusCode, ProbeInfo result) {
            this.statusCode = statusCode;
            this.result = result;
        }

        public static ProbeInfo getResult(FHIS2ActionsCompleteEvent event) {
            return event.result;
        }

        public static int getStatusCode(FHIS2ActionsCompleteEvent event) {
            return event.statusCode;
        }
    }

    private static class IdleState extends app.statemachine2.State {
        public IdleState(StateMachine machine) {
            super("IdleState", machine);
        }
    }

    private static class ExitState extends app.statemachine2.State {
        public ExitState(StateMachine machine) {
            super("ExitState", machine);
        }
    }

    private static class BlobExecutionState extends BaseAuthState {
        public final ActionsResultListener actionsListener;

        public BlobExecutionState(StateMachine machine) {
            super("FHIS2BlobExecutionState", machine);

            actionsListener = new ActionsResultListener();
        }

        /**
         * Raw codes 9, 10 and 11 defer the verdict to an Am-I-On check, with a delay of 2000
         * passed to postEvent. Codes 1 to 3 count as success. Every other code is a failure,
         * mapped through mapErrorCode, for example 5 gives 27012 and the attempt fails.
         */
        public void onActionsComplete(final ProbeInfo probeInfo, final int resultCode) {
            ConnectionLogger.info(TAG, "Received actions complete with ", resultCode);

            // these codes are only settled by an Am-I-On check
            if (
                    resultCode == 9 ||
                            resultCode == 10 ||
                            resultCode == 11) {
                // The event keeps the raw code and the config so AmIOnState can resolve the code
                // against the check's outcome and record the attempt with the right blob id.
                final AmIOnEvent amIOnEvent = new AmIOnEvent(probeInfo, resultCode, config);
                amIOnEvent.mAccumulator = mAccumulator;
                super.postEvent(amIOnEvent, 2000);
            } else {
                final int mappedError = resolveErrorCode(resultCode, null);

                final boolean isSuccess = resultCode == 1 ||
                        resultCode == 2 ||
                        resultCode == 3;

                // Direct results are recorded here, while deferred ones are recorded in
                // finishAmIOn, so each attempt gets exactly one fhis2Attempt entry.
                recordAttempt(probeInfo, mappedError);
                addAuthenticationResult(isSuccess, mappedError);
                final LoginAttemptCompleteEvent completeEvent = new LoginAttemptCompleteEvent(isSuccess, mappedError);
                completeEvent.mAccumulator = mAccumulator;
                super.postEvent(completeEvent);
            }
        }

        @Override
        public void onEnter() {
            // Subscribes before launching the activity so a result posted quickly is not missed;
            // onExit removes the same listener.
            EventCenter.getInstance().subscribe(FHIS2ActionsCompleteEvent.class, actionsListener);

            // Expects the LoginPayload built by LoginEvent; any other payload type throws
            // ClassCastException.
            final LoginPayload payload = (LoginPayload) mPayload;

            ssid = payload.ssid;
            config = payload.config;

            launchActivity(config);
        }

        @Override
        public void onExit() {
            EventCenter.getInstance().unsubscribe(actionsListener);
        }

        /**
         * A timeout is treated as raw code 11 with an empty ProbeInfo, so it still gets an Am-I-On
         * check before being counted as a failure.
         */
        @Override
        public void onTimeout() {
            final ProbeInfo emptyResult = new ProbeInfo();
            onActionsComplete(emptyResult, 11);
        }

        private class ActionsResultListener extends EventListener {
            @Override
            public void onEvent(final OMEvent omEvent) {
                // The listener is registered only for FHIS2ActionsCompleteEvent, which makes this
                // cast hold for events from that subscription.
                FHIS2ActionsCompleteEvent fhisEvent = (FHIS2ActionsCompleteEvent) omEvent;
                onActionsComplete(FHIS2ActionsCompleteEvent.getResult(fhisEvent), FHIS2ActionsCompleteEvent.getStatusCode(fhisEvent));
            }
        }
    }

    private static class AmIOnState extends BaseAuthState implements AmIOnTester.TestCallback {
        /**
         * Reset to 0 on every entry, so each config gets its own budget of connection tests.
         */
        public int retryCount = 0;

        /**
         * finalResult decides between the success and failure mappings of codes 9 and 10. Only a
         * success writes the connection-status leaves here; a failure leaves that to a later
         * attempt or to reportError.
         */
        public final void finishAmIOn(boolean finalResult) {
            final AmIOnPayload _payload = (AmIOnPayload) mPayload;
            final int mappedError = resolveErrorCode(_payload.errorCode, finalResult);

            recordAttempt(_payload.probeResult, mappedError);
            if (finalResult) {
                addAuthenticationResult(finalResult, mappedError);
            }
            final AmIOnCompleteEvent amIOnCompleteEvent = new AmIOnCompleteEvent(finalResult, mappedError);
            amIOnCompleteEvent.mAccumulator = mAccumulator;
            super.postEvent(amIOnCompleteEvent);
        }

        public final void tryConnect() {
            // At most two tests per entry, with timeouts of 15 and then 10 (20 minus 5 per try); a
            // third call fails the attempt without testing.
            if (retryCount < 2) {
                ++retryCount;

                final int timeoutSeconds = 20 - retryCount * 5;

                AmIOnTester amIOnTester = new AmIOnTester();
                // This state is the callback, so onTestAmIOnCallback decides whether to finish or
                // call tryConnect again.
                amIOnTester.listener = this;
                amIOnTester.testConnection(mAppContext, 1, timeoutSeconds, true);
            } else {
                ConnectionLogger.info("FHIS2AmIOnState", "Max tries exceeded. Failing this attempt");
                finishAmIOn(false);
            }
        }

        public AmIOnState(StateMachine machine) {
            super("FHIS2AmIOnState", machine);
        }

        @Override
        public void onEnter() {
            retryCount = 0;
            final StatePayload currentPayload = mPayload;
            // The config from the payload is kept so recordAttempt reports the blob id of the
            // config that produced the ambiguous result.
            if (currentPayload != null && currentPayload instanceof AmIOnPayload) {
                config = ((AmIOnPayload) currentPayload).config;
            }

            tryConnect();
        }

        @Override
        public void onTestAmIOnCallback(AmIOnTester.AmIOnStatus status, int code) {
            // Only the status whose ordinal is 1 finishes as success; any other status waits 2000
            // ms on the calling thread, then retries, which after the second test ends in
            // finishAmIOn(false).
            switch (status.ordinal()) {
                case 1:
                    finishAmIOn(true);
                    break;

                default:
                    try {
                        Thread.sleep(2000);
                    } catch (final InterruptedException e) {
                        ConnectionLogger.error(TAG, e.getMessage());
                    }
                    tryConnect();
                    break;
            }
        }
    }

    private static class ProbingState extends BaseAuthState {
        /**
         * Created once per state and reused, so subscribe in onEnter and unsubscribe in onExit
         * always refer to the same listener.
         */
        public ProbeResultListener probeListener = new ProbeResultListener();

        @SuppressWarnings("unused")
        private class ProbeResultListener extends EventListener {
            @Override
            public void onEvent(final OMEvent omEvent) {
                FHIS2ProbeCompleteEvent fhisEvent = (FHIS2ProbeCompleteEvent) omEvent;
                ConnectionLogger.info("FHIS2ProbingState",
                        String.format("Received probe result : %s with %d status code",
                                FHIS2ProbeCompleteEvent.isSuccess(fhisEvent),
                                FHIS2ProbeCompleteEvent.getStatusCode(fhisEvent)
                        ));

                onProbeComplete(FHIS2ProbeCompleteEvent.getProbeResult(fhisEvent), FHIS2ProbeCompleteEvent.getStatusCode(fhisEvent), FHIS2ProbeCompleteEvent.isSuccess(fhisEvent));
            }
        }

        /**
         * Unlike the blob path, the probe's own success flag is used as is, and resolveErrorCode
         * still remaps 9 and 10 according to it.
         */
        public final void onProbeComplete(ProbeInfo info, int errorCode, boolean success) {
            final int mappedError = resolveErrorCode(errorCode, success);

            recordAttempt(info, mappedError);
            addAuthenticationResult(success, mappedError);
            final ProbeDoneEvent probeDoneEvent = new ProbeDoneEvent(success, mappedError);
            probeDoneEvent.mAccumulator = mAccumulator;
            super.postEvent(probeDoneEvent);
        }

        @Override
        public void onEnter() {
            EventCenter.getInstance().subscribe(FHIS2ProbeCompleteEvent.class, probeListener);
            // BeginProbeEvent builds a LoginPayload whose ssid is loginId, so this cast holds on
            // the probing path.
            ssid = ((LoginPayload) mPayload).ssid;
            // Passing null clears config, so the recorded blobID is "0" and FHIS2ProbeActivity is
            // launched.
            launchActivity(null);
        }

        @Override
        public void onExit() {
            EventCenter.getInstance().unsubscribe(probeListener);
        }

        @Override
        public void onTimeout() {
            // A probe timeout is reported as raw code 8, which maps to 27515, and as a failure.
            ProbeInfo emptyResult = new ProbeInfo();
            onProbeComplete(emptyResult, 8, false);
        }

        public ProbingState(StateMachine machine) {
            super("FHIS2ProbingState", machine);
        }
    }

    /**
     * Holds the config and ssid of the current attempt for the state that extends it. It also has
     * the shared code mapping, attempt recording and activity launch used by blob execution,
     * Am-I-On and probing.
     */
    private abstract static class BaseAuthState extends app.statemachine2.State {
        public FHISConfig config;
        public String ssid;

        public final String TAG;

        public BaseAuthState(String TAG, StateMachine machine) {
            super(TAG, machine);

            this.TAG = TAG;
        }

        /**
         * Maps the raw codes 1 to 8 and 11 to fixed status codes. Every other value, including 9
         * and 10 unless resolveErrorCode handled them first, yields 0.
         */
        public final int mapErrorCode(int errorCode) {
            switch (errorCode) {
                case 1:
                    return 27050;

                case 2:
                    return 27051;

                case 3:
                    return 27052;

                case 4:
                    return 27013;

                case 5:
                    return 27012;

                case 6:
                    return 27014;

                case 7:
                    return 27056;

                case 8:
                    return 27515;

                case 11:
                    return 27102;

                default:
                    return 0;
            }
        }

        /**
         * Adds one fhis2Attempt child per call under a single fhis2LoginInfo node, created on
         * first use. Pages and forms go onto fhis2LoginInfo itself, so they pile up across all
         * attempts rather than per attempt.
         */
        public void recordAttempt(ProbeInfo result, int mappedError) {
            Accumulator fhis2LoginInfo = mAccumulator.getAccumulator("fhis2LoginInfo");
            if (fhis2LoginInfo == null) {
                fhis2LoginInfo = new Accumulator("fhis2LoginInfo");
                mAccumulator.addChild(fhis2LoginInfo);
            }

            Accumulator fhis2Attempt = new Accumulator("fhis2Attempt");
            fhis2LoginInfo.addChild(fhis2Attempt);

            // A null config, as in probing, and a blob id of 0 both record "0".
            final long blobId = config != null ? config.blobId : 0;
            final String blobIdString = (blobId == 0) ? "0" : Long.toString(blobId);
            fhis2Attempt.addChild(new LeafAccumulator("blobID", blobIdString));

            // The executed-actions leaf is added only when that text is non-empty, while errorCode
            // is always added.
            if (!StringUtils.isNullOrEmpty(result.executedActions)) {
                fhis2Attempt.addChild(new LeafAccumulator("blob", result.executedActions));
            }

            fhis2Attempt.addChild(new LeafAccumulator("errorCode", String.valueOf(mappedError)));

            for (String value : result.urlsById.values()) {
                fhis2LoginInfo.addChild(new LeafAccumulator("pages", value));
            }

            for (String value : result.forms) {
                fhis2LoginInfo.addChild(new LeafAccumulator("forms", value));
            }
        }

        /**
         * A null finalResult means no Am-I-On verdict exists and applies the plain table. With a
         * verdict, 9 and 10 get a success or failure code, for example 9 gives 27050 on success
         * and 27100 on failure, and 11 maps to 27102 either way.
         */
        public int resolveErrorCode(int fhisErrorCode, Boolean finalResult) {
            if (finalResult == null) {
                return mapErrorCode(fhisErrorCode);
            } else if (finalResult) {
                if (fhisErrorCode == 9) {
                    return 27050;
                } else if (fhisErrorCode == 10) {
                    return 27051;
                } else {
                    return mapErrorCode(fhisErrorCode);
                }
            } else {
                if (fhisErrorCode == 9) {
                    return 27100;
                } else if (fhisErrorCode == 10) {
                    return 27101;
                } else {
                    return mapErrorCode(fhisErrorCode);
                }
            }
        }

        public void addAuthenticationResult(boolean success, int mappedError) {
            ConnectionLogger.info(TAG, "SQM_CODE: ", mappedError);

            mAccumulator.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(mappedError)));
            // Status is "1" only for success; the same mapped code is written both as
            // connectionStatusCode and as sqmFhisErrorCode.
            mAccumulator.addChild(new LeafAccumulator("connectionStatus", success ? "1" : "0"));

            mAccumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
            mAccumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            mAccumulator.addChild(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(mappedError)));
        }

        /**
         * Also sets this.config, so recordAttempt later reports what was actually launched. The
         * bundle carries the config as a Parcelable, the ssid and a start URL read from string
         * resources. A null config selects the probe activity and a non-null one selects the
         * action activity.
         */
        public void launchActivity(FHISConfig config) {
            this.config = config;
            Bundle data = new Bundle();

            data.putParcelable("config", config);
            data.putString("ssid", ssid);
            data.putString("initialUrl", mAppContext.getString(StringResIds.am_i_on_url));

            Class targetClass = config == null ? FHIS2ProbeActivity.class : FHIS2ActionActivity.class;

            Intent intent = new Intent(mAppContext, targetClass);
            intent.putExtras(data);
            // NEW_TASK lets startActivity run from a non-Activity context, and CLEAR_TOP brings an
            // already running instance to the front instead of stacking another.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mAppContext.startActivity(intent);
        }
    }

    /**
     * Moves blob execution into the Am-I-On state, carrying what finishAmIOn needs to record and
     * map the deferred attempt.
     */
    private static class AmIOnEvent extends StateMachineEvent {
        public AmIOnEvent(ProbeInfo probeResult, int errorCode, FHISConfig config) {
            super("AmIOnEvent");

            mPayload = new AmIOnPayload(probeResult, errorCode, config);
        }
    }

    /**
     * Carries the mapped code and final verdict that onEvent uses to notify or try the next
     * config.
     */
    private static class AmIOnCompleteEvent extends StateMachineEvent {
        public AmIOnCompleteEvent(boolean success, int errorCode) {
            super("AmIOnCompleteEvent");

            mPayload = new ResultPayload(success, errorCode);
        }
    }

    /**
     * Posted to EventCenter by the probe side and consumed by ProbingState's listener; public
     * unlike the action event.
     */
    public static class FHIS2ProbeCompleteEvent extends OMEvent {
        public final boolean success;
        public final int statusCode;
        public final ProbeInfo probeResult;

        public FHIS2ProbeCompleteEvent(int statusCode, ProbeInfo probeResult, boolean success) {
            this.statusCode = statusCode;
            this.probeResult = probeResult;
            this.success = success;
        }

        public static boolean isSuccess(FHIS2ProbeCompleteEvent me) {
            return me.success;
        }

        public static int getStatusCode(FHIS2ProbeCompleteEvent me) {
            return me.statusCode;
        }

        public static ProbeInfo getProbeResult(FHIS2ProbeCompleteEvent me) {
            return me.probeResult;
        }
    }

    private static class BeginProbeEvent extends StateMachineEvent {
        public BeginProbeEvent(String ssid) {
            super("CurationEvent");

            // Reuses LoginPayload with a null config so ProbingState can read the ssid the same
            // way blob execution does.
            mPayload = new LoginPayload(ssid, null);
        }
    }

    /**
     * Its ResultPayload is cast unchecked in onEvent, and it also returns the machine from probing
     * to idle.
     */
    private static class ProbeDoneEvent extends StateMachineEvent {
        public ProbeDoneEvent(boolean success, int errorCode) {
            super("ProbeDoneEvent");

            mPayload = new ResultPayload(success, errorCode);
        }
    }

    private static class LoginEvent extends StateMachineEvent {
        public LoginEvent(String ssid, FHISConfig config) {
            super("LoginEvent");

            mPayload = new LoginPayload(ssid, config);
        }
    }

    /**
     * Posted only for results that needed no Am-I-On check; moves blob execution back to idle.
     */
    private static class LoginAttemptCompleteEvent extends StateMachineEvent {
        public LoginAttemptCompleteEvent(boolean success, int errorCode) {
            super("LoginAttemptCompleteEvent");
            mPayload = new ResultPayload(success, errorCode);
        }
    }

    /**
     * Shared by LoginEvent and BeginProbeEvent; a null config marks a probe.
     */
    private static class LoginPayload extends StatePayload {
        public final String ssid;
        public final FHISConfig config;

        public LoginPayload(String ssid, FHISConfig config) {
            this.ssid = ssid;
            this.config = config;
        }
    }

    /**
     * Holds a mapped status code, not the raw activity code, for each of the three completion
     * events.
     */
    private static class ResultPayload extends StatePayload {
        public final boolean success;
        public final int errorCode;

        public ResultPayload(boolean success, int errorCode) {
            this.success = success;
            this.errorCode = errorCode;
        }
    }

    /**
     * Holds the raw, unmapped code, because its mapping depends on the Am-I-On verdict that comes
     * later.
     */
    private static class AmIOnPayload extends StatePayload {
        public final ProbeInfo probeResult;
        public final int errorCode;
        public final FHISConfig config;

        public AmIOnPayload(ProbeInfo probeResult, int errorCode, FHISConfig info) {
            this.probeResult = probeResult;
            this.errorCode = errorCode;
            this.config = info;
        }
    }
}
