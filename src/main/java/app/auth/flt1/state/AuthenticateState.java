/*
 * Does the network side of a login when the machine enters the authenticating state. onEnter posts
 * the credentials as JSON to the login URL and takes the TransactionID from the reply.
 * continuePolling then queries the activation-state URL with that ID appended until the reported
 * state settles. Each outcome ends in notifyAuthSuccess or notifyAuthFailure, which record the
 * result in the accumulator and post the event that Flt1Authenticator relays and acts on;
 * handleErrorResponse maps error replies. All HTTP calls block and run on the thread that calls
 * onEnter, and they share one client.
 */
package app.auth.flt1.state;

import app.auth.flt1.payload.AuthPayload;
import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import inflight.policy.AuthServicePolicy;
import logging.connection.ConnectionLogger;
import app.statemachine2.StateMachine;
import app.util.AppHelpers;

import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.statemachine.StateMachineEvent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateState extends AuthState {
    /**
     * The login post and every poll share this client; the 20-second connect and read limits apply
     * to each call separately.
     */
    public OkHttpClient httpClient;

    public AuthenticateState(StateMachine stateMachine) {
        super("AuthenticateState: ", stateMachine);
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();
    }

    public final void notifyAuthSuccess() {
        ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "notify auth success"});
        
        // The accumulator gets code 26050 with status "1". The same code travels in the event, and
        // Flt1Authenticator.onEvent puts it into the notification.
        addAuthenticationResult(26050, "1");
        StateMachineEvent event = new AuthSuccessEvt(26050);
        
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    /**
     * Each call makes one GET. While the reply says processing, activating or pending, it sleeps 5
     * seconds and calls itself again, so every pending reply adds a stack frame and about 5
     * seconds.
     */
    public void continuePolling(String pollUrl) {
        ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "request url:", pollUrl});
        String activationState = null;
        String responseBody;
        try {
            Request request = new Request.Builder()
                    .url(pollUrl)
                    .addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .build();
            Response response = this.httpClient.newCall(request).execute();
            ResponseBody body = response.body();

            ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "status code:", Integer.valueOf(response.code())});
            // An IOException while reading the body also lands in the catch, so the reply is then
            // treated as absent.
            responseBody = body.string();
            if (responseBody != null) {
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "response:", responseBody});
            }
        } catch (IOException e) {
            ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, e.getMessage()});
            // A missing or unreadable reply falls through to failure 26005 below.
            responseBody = null;
        }

        if (responseBody != null) {
            String productDetail = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(responseBody);
                // ProductDetail is read first, so if it is missing the JSONException also skips
                // ActivationState, and the reply is handled as having no activation state.
                productDetail = jsonObject.getString("ProductDetail");
                activationState = jsonObject.getString("ActivationState");
            } catch (JSONException e) {
                ConnectionLogger.error(TAG, CLASS_NAME, "JSONException:", e.getMessage());
            }
            ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "product Details:", productDetail, "activation state:", activationState});
            if (activationState == null) {
                ConnectionLogger.error(TAG, CLASS_NAME, "no activation state found");
                // jsonObject is null here when the body was not valid JSON, and
                // handleErrorResponse treats that as a protocol error.
                handleErrorResponse(jsonObject);
                return;
            }
            if (activationState.equals("active")) {
                notifyAuthSuccess();
                return;
            }
            // The value "error" drops through to failure 26005, while any value other than the
            // three pending ones returns without posting an event.
            if (!activationState.equals("error")) {
                if (!activationState.equals("processing") && !activationState.equals("activating") && !activationState.equals("pending")) {
                    return;
                }
                try {
                    // An interruption only logs, and polling resumes at once.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "polling sleep interrupted"});
                }
                ConnectionLogger.debug(TAG, CLASS_NAME, "polling to check auth");
                continuePolling(pollUrl);
                return;
            }
        }
        notifyAuthFailure(26005);
    }

    public void notifyAuthFailure(int errorCode) {
        // Status "0" marks a failure in the accumulator; the code is copied into the event and,
        // through Flt1Authenticator, into the notification.
        addAuthenticationResult(errorCode, "0");
        StateMachineEvent event = new AuthFailureEvt(errorCode);
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    @Override
    public void onEnter() {
        // Credentials come from Flt1Authenticator.onEvent, and a missing login API is treated like
        // an empty URL.
        AuthPayload authPayload = (AuthPayload) this.mPayload;
        AuthServicePolicy.Api api = authPayload.loginApi;
        String transactionId = null;
        String url;
        if (api != null) {
            url = api.url;
        } else {
            url = null;
        }

        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "LoginUrl is null/empty, so aborting login attempt"});

            super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));

            // An empty login URL fails with 26003 before any request is made.
            notifyAuthFailure(26003);
            return;
        }

        String username = authPayload.username;
        String password = authPayload.password;

        String activationStateUrl;
        if (authPayload.getActivationStateApi() != null) {
            activationStateUrl = authPayload.getActivationStateApi().url;
        } else {
            activationStateUrl = null;
        }

        ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "Logging in with NAI =", AppUtils.obfuscateUsername(username, 2, true, this.mAppContext)});

        super.addLeafAccumulator(new LeafAccumulator("LoginURL", url));

        JSONObject credentials = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset credentials are left out of the
            // body rather than sent as null.
            credentials.put("Uid", username);
            credentials.put("Pwd", password);
        } catch (JSONException e) {
            ConnectionLogger.error(TAG, CLASS_NAME, "failed to post credentials, JSONException:", e.getMessage());
            notifyAuthFailure(26001);
            return;
        }

        String json = credentials.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        String responseBody = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .post(requestBody)
                    .build();
            Response response = this.httpClient.newCall(request).execute();

            ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "status code:", Integer.valueOf(response.code())});

            responseBody = response.body().string();
            if (responseBody != null) {
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "response:", responseBody});
            }
        } catch (IOException e) {
            ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, e.getMessage()});
        }

        if (responseBody != null) {
            JSONObject responseJson = null;
            try {
                responseJson = new JSONObject(responseBody);
                // A missing TransactionID throws and leaves transactionId null, which sends the
                // reply to handleErrorResponse even though it parsed.
                transactionId = responseJson.getString("TransactionID");
            } catch (JSONException e) {
                ConnectionLogger.error(TAG, CLASS_NAME, "JSONException:", e.getMessage());
            }
            if (transactionId == null) {
                handleErrorResponse(responseJson);
            } else {
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "onTransactionSuccess"});
                // A transaction without a polling endpoint cannot be checked, so it fails with
                // 26004.
                if (StringUtils.isNullOrEmpty(activationStateUrl)) {
                    ConnectionLogger.error(TAG, CLASS_NAME, "Error!! no auth response url");
                    notifyAuthFailure(26004);
                } else {
                    ConnectionLogger.debug(TAG, CLASS_NAME, "activation state url: ", activationStateUrl);
                    super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", activationStateUrl));
                    // Exactly one slash is kept between base and ID: with ID 7, both the base
                    // state and the base state/ give state/7.
                    continuePolling((!activationStateUrl.endsWith("/") ? AppHelpers.concatStrings(activationStateUrl, "/") : activationStateUrl) + transactionId);
                }
            }
        }
    }

    /**
     * Maps the server's ErrorCode: 5005 fails with 26009, 5500 counts as success, and any other or
     * unreadable code fails with 26010. For example, ErrorCode " 5500 " with an ErrorMessage is
     * trimmed to 5500 and reported as success.
     */
    public final void handleErrorResponse(JSONObject errorJson) {
        ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "onTransactionFailure"});

        int errorCode = -1;
        if (errorJson != null) {
            try {
                // Both fields must be present. If ErrorMessage is missing, the exception skips the
                // parse, and even a valid ErrorCode leaves errorCode at -1.
                String codeText = errorJson.getString("ErrorCode");
                String message = errorJson.getString("ErrorMessage");
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "Error (", codeText, "), Message:", message});

                if (codeText != null) {
                    // trim allows surrounding spaces, but any other non-digit text throws
                    // NumberFormatException and leaves -1.
                    errorCode = Integer.parseInt(codeText.trim());
                }
            } catch (NumberFormatException e) {
                ConnectionLogger.error(TAG, CLASS_NAME, "NumberFormatException", e.getMessage()

                );
            } catch (JSONException e2) {
                ConnectionLogger.error(TAG, CLASS_NAME, "JSONException:", e2.getMessage());
            }
        }

        // -1 also means no code, so a literal ErrorCode of -1 takes the protocol-error branch;
        // both branches end in 26010.
        if (errorCode != -1) {
            if (errorCode == 5005) {
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "Not supported"});

                notifyAuthFailure(26009);
                return;
            } else if (errorCode == 5500) {
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "Device already activated"});

                // An already activated device is reported through the same success path as an
                // active reply.
                notifyAuthSuccess();
                return;
            } else {
                ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "unknown error"});
            }
        } else {
            ConnectionLogger.error(TAG, CLASS_NAME, "server protocol error ");
        }
        notifyAuthFailure(26010);
    }

    @Override
    public void onTimeout() {
        ConnectionLogger.error(TAG, CLASS_NAME, "FLT1 auth timeout occurred!");

        // Posts failure 26102 once the timeout that Flt1Authenticator set on this state expires.
        notifyAuthFailure(26102);
    }
}
