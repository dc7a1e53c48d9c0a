/*
 * On entry, reads the sniff URL, the expected access-point responses and the login accumulator
 * from the authenticator config, then sends a request to that URL. TestAmIOnCallback handles each
 * reply and either calls startTestAmIOn again or ends through finishTestAmIOn, which records the
 * result and posts a TestAmIOnResultEvt.
 */
package app.solnenex.state;

import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.AmIOnEntry;
import app.diagnostics.accumulator.Accumulator;
import app.solnenex.FhisAuthenticator;
import fhis.payload.AttemptPayload;
import app.http.OMHttpClient;
import app.statemachine2.StateMachine;
import logging.connection.ConnectionLogger;

import java.util.ArrayList;

/**
 * TestAmIOn State.
 */
public class TestAmIOnState extends FhisBaseState
{
    /**
     * Requests sent since entry; reset in onEnter and read by TestAmIOnCallback to cap retries.
     */
    public int attempts;

    public String url;

    public ArrayList<AmIOnEntry> expectedResponses;

    public Accumulator accumulator;

    public TestAmIOnState(StateMachine stateMachine)
    {
        super("FHISTestAmIOnState: ", stateMachine);
    }

    /**
     * Records "1" only for 22000 and "0" for every other code, including 22100, 22200 and 22300.
     */
    public static void finishTestAmIOn(TestAmIOnState state, int errorCode)
    {
        state.addAuthenticationResult(errorCode,
                errorCode == 22000 ? "1" : "0");
        StateMachineEvent event = new TestAmIOnResultEvt(errorCode);
        event.mAccumulator = state.accumulator;

        state.postEvent(event);
    }

    @Override
    public void onEnter()
    {
        // Reset before the first send so the retry limits count from this entry.
        attempts = 0;
        FhisAuthenticator authenticator = config;
        url = authenticator.sniffUrl;
        expectedResponses = authenticator.accessPoints;
        accumulator = authenticator.loginAccumulator;
        AttemptPayload payload = (AttemptPayload) mPayload;
        // The payload's attempt value becomes the error code the callback uses to map results.
        startTestAmIOn(payload.attempt);
    }

    public final void startTestAmIOn(int errorCode)
    {
        ConnectionLogger.info(TAG, new Object[]{CLASS_NAME, "startTestAmIOn: errorCode = ", errorCode});
        attempts += 1;
        OMHttpClient httpClient = new OMHttpClient(null, "");
        httpClient.followHtmlRedirect = true;
        httpClient.setHandler(new TestAmIOnCallback(this, errorCode));
        httpClient.sendHttpRequest((url), 0, null, false, 10);
    }
}
