/*
 * Handles responses to GIS authentication polling on behalf of a GisAuthState. Each response is
 * recorded in the state's login-info accumulator under "authpoll". Status 200 and 302 are passed
 * to processHttpResponse. Other outcomes either end in handleAuthFailure or, after handleDelay,
 * trigger another poll, which is skipped once the state has exited.
 */
package gis.auth.handler;

import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

/**
 * Polling response handler.
 */

public class AuthPollHandler extends HttpResponseHandler
{
    public final GisAuthState authenticator;

    /**
     * URL polled again when onSuccess gets a positive status other than 200 or 302.
     */
    public final String pollUrl;

    public AuthPollHandler(GisAuthState gisAuthState, String pollUrl)
    {
        super();
        this.authenticator = gisAuthState;
        this.pollUrl = pollUrl;
    }

    @Override
    public void onError(final HttpResponse2 response)
    {
        int status = response.getResponseCode();

        ConnectionLogger.e(authenticator.TAG, authenticator.CLASS_NAME,
                String.format("Http error. Code = %d", status));

        // update logging data
        String error;
        authenticator.addGisResponseDataToLoginInfoAccumulator("authpoll", response);

        error = String.valueOf(status);

        // The error response is expected to carry a throwable, whose message becomes the trace
        // detail.
        String detail = response.throwable.getMessage();
        authenticator.addErrorTrace(error, detail);

        // handle http errors
        switch (status)
        {
            // -4 ends authentication with failure code 23420. -3 to -1 poll again, here at the
            // state's loginResultsUrl rather than pollUrl. Any other code fails with 17001.
            case -4:
                authenticator.handleAuthFailure(23420);
                break;
            case -3:
            case -2:
            case -1:
            {
                // Poll again
                if(!authenticator.exited)
                {
                    authenticator.handleDelay(4, 4);
                    ConnectionLogger.i(authenticator.TAG, authenticator.CLASS_NAME, "Continuing polling");
                    authenticator.continuePolling(authenticator.loginResultsUrl);
                }
                break;
            }
            default:
                authenticator.handleAuthFailure(17001);
                break;
        }
    }

    @Override
    public void onSuccess(final HttpResponse2 response)
    {
        int status = response.getResponseCode();

        ConnectionLogger.i(authenticator.TAG, authenticator.CLASS_NAME,
                "HTTP code returned(continue auth polling): ", status);
        authenticator.addGisResponseDataToLoginInfoAccumulator("authpoll", response);

        //check for http response indicating a success
        if(status == 200 || status == 302)
        {
            //process response
            authenticator.processHttpResponse(response);
        }
        else
        {
            ConnectionLogger.e(authenticator.TAG, authenticator.CLASS_NAME,
                                String.format("GIS failure: HTTP code = %d", status));

            String error = String.valueOf(response.getResponseCode());
            String detail = response.responseBody;
            authenticator.addErrorTrace(error, detail);
        
            // handle http responses
            if(status < 0)
            {
                authenticator.handleAuthFailure(17001);
            }
            else
            {
                // Poll again
                if(!authenticator.exited)
                {

                    authenticator.handleDelay(4, 4);
                    ConnectionLogger.i(authenticator.TAG, authenticator.CLASS_NAME, "continuing polling");
                    authenticator.continuePolling(pollUrl);
                }
            }
        }
    }
}
