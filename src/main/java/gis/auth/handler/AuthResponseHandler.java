/*
 * Handles the response to the credential post made by a GisAuthState. The response is traced under
 * "auth", status 200 and 302 go to processHttpResponse, and any other outcome ends authentication
 * with a failure code and no retry.
 */
package gis.auth.handler;

import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

/**
 * Authentication response handler.
 */

public class AuthResponseHandler extends HttpResponseHandler
{
    public final GisAuthState authenticator;

    public AuthResponseHandler(GisAuthState gisAuthState)
    {
        super();
        authenticator = gisAuthState;
    }

    @Override
    public void onError(final HttpResponse2 response)
    {
        int status = response.getResponseCode();

        ConnectionLogger.e(authenticator.TAG, authenticator.CLASS_NAME,
                String.format("Http error. Code = %d", status));

        // update logging data
        String error;
        authenticator.addGisResponseDataToLoginInfoAccumulator("auth", response);

        error = String.valueOf(status);


        String detail = response.throwable.getMessage();
        authenticator.addErrorTrace(error, detail);

       // handle http errors
        switch (status)
        {
            // -4 reports failure 23420 through notifyAuthFailure with false, not through
            // handleAuthFailure. -3 maps to 17506 and every other error code to 17507.
            case -4:
                authenticator.notifyAuthFailure(23420, false);
                break;
            case -3:
                authenticator.handleAuthFailure(17506);
                break;
            default:
                authenticator.handleAuthFailure(17507);
                break;
        }
    }

    @Override
    public void onSuccess(final HttpResponse2 response)
    {
        int status = response.getResponseCode();

        ConnectionLogger.i(authenticator.TAG, authenticator.CLASS_NAME,
                "HTTP code returned(post user data): ", status);
        authenticator.addGisResponseDataToLoginInfoAccumulator("auth", response);

        //check for http responses indicating success
        if(status == 200 || status == 302)
        {
            authenticator.processHttpResponse(response);
        }
        else
        {
            ConnectionLogger.e(authenticator.TAG, authenticator.CLASS_NAME,
                    String.format("GIS failure: HTTP code = %d", status));

            String error = String.valueOf(response.getResponseCode());
            String detail = response.responseBody;
            authenticator.addErrorTrace(error, detail);
            // Any other status reaching onSuccess, such as 401, fails with 17507.
            authenticator.handleAuthFailure(17507);
        }
    }
}
