/*
 * On entry, checks that the payload holds FhisData, looks up the action for the payload's blob id
 * and, if its method is GET, sends that request. AuthResponseHandler then decides the outcome from
 * the reply. A 200 whose body matches the action's response regex, or a 200 with an empty body,
 * moves on by posting a TestAmIOn request event. Anything else posts an authentication-failed
 * event with an error code. Both events carry this state's accumulator.
 */
package app.solnenex.state;

import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.AppConstants;
import app.device.state.StringUtils;
import fhis.cache.FhisAction;
import fhis.cache.FhisBase;
import fhis.cache.FhisData;
import fhis.payload.FhisDataPayload;
import app.http.OMHttpClient;
import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import app.statemachine2.StateMachine;
import logging.connection.ConnectionLogger;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.regex.Pattern;

/**
 * FHIS Authenticate State
 */
public class FhisAuthenticateState extends FhisBaseState
{

    public FhisAuthenticateState(StateMachine stateMachine)
    {
        super("FHISAuthenticateState: ", stateMachine);

    }

    @Override
    public void onEnter()
    {
        // Get payload
        FhisDataPayload payload = (FhisDataPayload) mPayload;

        // Check if fhisData from payload is a valid type for V2, otherwise fail right away.
        FhisBase fhisData = payload.fhisData;
        // Null, or any FhisBase that is not FhisData, fails at once with 22501 and sends no
        // request.
        if (fhisData != null && fhisData instanceof FhisData)
        {
            // Call authenticate
            performFhisAuthenticate(payload.blobId, (FhisData) fhisData);
        }
        else
        {
            ConnectionLogger.error(TAG, "Wrong type of FHIS data. Cannot support V2");
            postAuthenticationFailed(22501);
        }
    }

    private void performFhisAuthenticate(String blobId, final FhisData fhisData)
    {
        // Check the authentication details.
        FhisAction action = fhisData.getFhisAction(blobId);
        String url = action.getAction();
        String method = action.mMethod;
        String expectedPattern = action.mResponseRegex;
        // The comparison ignores case, so "GET" and "get" both pass; any other method, such as
        // POST, fails with 22501. The method must be non-null here.
        if (method.equalsIgnoreCase("get"))
        {
            // Perform GET request on the URL given.
            OMHttpClient httpClient = new OMHttpClient(null, AppConstants.appName);
            // The handler keeps only a weak reference to this state, so a reply arriving after the
            // state has been garbage collected is only logged.
            httpClient.setHandler(new AuthResponseHandler(this, expectedPattern));
            httpClient.sendHttpRequest(url, 0, null, 0);
        }
        else
        {
            ConnectionLogger.error(TAG, CLASS_NAME,
                    String.format( "%s currently not supported! Failing Auth", method));
            postAuthenticationFailed(22501);
        }
    }

    /**
     * Wraps the code in an AuthenticationFailedEvt carrying this state's accumulator and posts it
     * through the base state.
     */
    public final void postAuthenticationFailed(int errorCode)
    {
        StateMachineEvent event = new AuthenticationFailedEvt(errorCode);
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    /**
     * Same pattern as the failure path but posts a TestAmIOnReqEvt; the callers here always pass
     * -1.
     */
    public final void postTestAmIOnRequest(int errorCode)
    {
        StateMachineEvent event = new TestAmIOnReqEvt(errorCode);
        event.mAccumulator = mAccumulator;
        super.postEvent(event);
    }

    /**
     * Static, so it holds no implicit reference to the enclosing state; the weak reference is its
     * only link to it.
     */
    private static class AuthResponseHandler extends HttpResponseHandler
    {
        public final WeakReference<FhisAuthenticateState> stateRef;
        public final String expectedPattern;

        public AuthResponseHandler(FhisAuthenticateState state, String expectedPattern)
        {
            stateRef = new WeakReference<>(state);
            this.expectedPattern = expectedPattern;
        }

        @Override
        public void onSuccess(HttpResponse2 response)
        {
            int responseCode = response.getResponseCode();
            ConnectionLogger.info("FHISAuthenticateState: ", String.format("ResponseCode = %d", responseCode));
            final String responseBody = response.responseBody;
            ConnectionLogger.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", responseBody));
            // Code and body are logged before this lookup, so they appear even when the state is
            // gone.
            FhisAuthenticateState state = stateRef.get();

            if (state != null)
            {
                int errorCode;
                // Only exactly 200 counts; other 2xx and 3xx codes take the else branch and fail
                // with 17001.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    if (!StringUtils.isNullOrEmpty(responseBody))
                    {
                        // Check if the contents of the response is what the Controller is expecting.
                        boolean patternMatched = false;
                        // An empty expected pattern leaves patternMatched false, so a non-empty
                        // body with no configured regex fails with 22500 instead of passing.
                        if (!StringUtils.isNullOrEmpty(expectedPattern) &&
                                !StringUtils.isNullOrEmpty(responseBody))
                        {
                            Pattern pattern = Pattern.compile(expectedPattern);
                            // find accepts a match anywhere in the body, e.g. pattern "Welcome"
                            // matches "<p>Welcome guest</p>". An invalid regex throws here.
                            patternMatched = pattern.matcher(responseBody).find();
                        }

                        if (patternMatched)
                        {
                            // Check if pre-pass successful - TestAmIOn
                            state.postTestAmIOnRequest(-1);
                            // Returns so the shared failure post at the end is skipped.
                            return;
                        }
                        else
                        {
                            // Control not expected.
                            ConnectionLogger.error("FHISAuthenticateState: ", "Response does not contain expected data");
                            errorCode = 22500;
                        }
                    }
                    else
                    {
                        // An empty 200 body is not a failure: it goes on to the TestAmIOn check
                        // just like a matched body.
                        ConnectionLogger.error("FHISAuthenticateState: ", "Response is empty!");
                        state.postTestAmIOnRequest(-1);
                        return;
                    }
                }
                else
                {
                    // Response code not 200
                    state.addErrorTrace(String.valueOf(response.getResponseCode()), responseBody);
                    // 400 through 600 inclusive give 17510, e.g. 404 gives 17510 while 302 gives
                    // 17001.
                    if (responseCode >= 400 && responseCode <= 600)
                    {
                        errorCode = 17510;
                    }
                    else
                    {
                        errorCode = 17001;
                    }
                }
                // Reached only from the mismatch and non-200 branches; every success path has
                // already returned.
                state.postAuthenticationFailed(errorCode);
            }
        }

        @Override
        public void onError(HttpResponse2 response)
        {
            ConnectionLogger.error("FHISAuthenticateState: ", String.format("ResponseCode = %d", response.getResponseCode()));
            ConnectionLogger.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", response.responseBody));
            // A transport-level error fails with 17001, after recording the code and body as a
            // trace, but only if the state still exists.
            FhisAuthenticateState state = stateRef.get();
            if (state != null)
            {
                state.addErrorTrace(String.valueOf(response.getResponseCode()), response.responseBody);
                state.postAuthenticationFailed(17001);
            }
        }
    }
}
