/*
 * Handles each reply to a TestAmIOn request and decides whether to retry or finish. A transport
 * error retries after 3 seconds until two attempts have been made. A body containing any expected
 * access-point response finishes at once with a success code. A body that matches none of them
 * retries until six attempts. Finishing goes through TestAmIOnState.finishTestAmIOn, which posts
 * the result event.
 */
package app.solnenex.state;

import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

public class TestAmIOnCallback extends HttpResponseHandler
{
    public final TestAmIOnState state;
    /**
     * Selects the code posted at the end; -1 maps to 22000 on success and to 22005 on giving up.
     */
    public final int errorCode;

    public TestAmIOnCallback(TestAmIOnState state, int errorCode)
    {
        this.state = state;
        this.errorCode = errorCode;
    }

    @Override
    public void onError(HttpResponse2 response)
    {
        // Give up after the second attempt, otherwise retry later
        if (state.attempts >= 2)
        {

            ConnectionLogger.debug(state.TAG, state.CLASS_NAME, "AmIon fail");
            // -1 becomes 22005; any other code is posted unchanged.
            if (errorCode == -1)
            {
                TestAmIOnState.finishTestAmIOn(state, 22005);
            }
            else
            {
                TestAmIOnState.finishTestAmIOn(state, errorCode);
            }
        }
        else
        {
            // The retry reuses this callback's error code, so the next reply maps to the same
            // result codes.
            postDelayed(new RetryAfterErrorTask(this), 3000L);
        }

    }

    @Override
    public void onSuccess(HttpResponse2 response)
    {
        ConnectionLogger.debug(state.TAG, state.CLASS_NAME, "AmIon success");
        String responseStr = response.responseBody;
        // A null body or a null expected list posts nothing and schedules no retry, so this reply
        // yields no result event.
        if (responseStr != null && state.expectedResponses != null)
        {
            //check if responses matches any of the access point's responses.
            int size = state.expectedResponses.size();
            for (int ii = 0; ii < size; ii++)
            {
                String expected = state.expectedResponses.get(ii).expectedResponse;
                // A plain substring test, not a regex; the first entry found in the body wins, and
                // an empty expected string matches any body.
                if (responseStr.contains(expected))
                {
                    // -1, 22101, 22201 and 22301 map to 22000, 22100, 22200 and 22300; any other
                    // code still returns without posting a result.
                    if (errorCode == -1)
                    {
                        TestAmIOnState.finishTestAmIOn(state, 22000);
                        ConnectionLogger.info(state.TAG, state.CLASS_NAME, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22000);
                    }
                    else if (errorCode == 22101)
                    {
                        TestAmIOnState.finishTestAmIOn(state, 22100);
                        ConnectionLogger.info(state.TAG, state.CLASS_NAME, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22100);
                    }
                    else if (errorCode == 22201)
                    {
                        TestAmIOnState.finishTestAmIOn(state, 22200);
                        ConnectionLogger.info(state.TAG, state.CLASS_NAME, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22200);
                    }
                    else if (errorCode == 22301)
                    {
                        TestAmIOnState.finishTestAmIOn(state, 22300);
                        ConnectionLogger.info(state.TAG, state.CLASS_NAME, "onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22300);
                    }
                    return;
                }
            }
            // Because the counter is shared, six requests in total is the ceiling, e.g. a sixth
            // straight mismatch gives up.
            ConnectionLogger.debug(state.TAG, state.CLASS_NAME, "onSuccess - responsebody do not match retry");
            // Give up after the sixth attempt, otherwise retry later
            if (state.attempts >= 6)
            {
                if (errorCode == -1)
                {
                    TestAmIOnState.finishTestAmIOn(state, 22005);
                }
                else
                {
                    TestAmIOnState.finishTestAmIOn(state, errorCode);
                }

            }
            else
            {
                postDelayed(new RetryAfterMismatchTask(this), 3000L);
            }
        }
    }
}
