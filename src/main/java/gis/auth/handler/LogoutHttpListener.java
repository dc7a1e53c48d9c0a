/*
 * Routes HTTP callbacks for a logout request back to the LoggingOutState that created it. Each
 * callback ends in either processHttpResponse or postLogoutDoneEvent.
 */
package gis.auth.handler;

import java.net.HttpURLConnection;

import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

public class LogoutHttpListener extends HttpResponseHandler
{
    public final LoggingOutState logoutState;

    public LogoutHttpListener(LoggingOutState p_logoutState)
    {
        logoutState = p_logoutState;
    }

    @Override
    public void onError(HttpResponse2 p_response)
    {
        int status = p_response.getResponseCode();

        ConnectionLogger.e(logoutState.TAG, logoutState.CLASS_NAME,
            String.format("Http error. Code = %d", status));

        // Stores the status and the exception message as an error trace before giving up on the
        // logout.
        logoutState.addErrorTrace(String.valueOf(p_response.getResponseCode()), p_response.throwable.getMessage());

        // abort the logout
        logoutState.postLogoutDoneEvent();
    }

    @Override
    public void onSuccess(HttpResponse2 p_response)
    {
        int status = p_response.getResponseCode();

        ConnectionLogger.i(logoutState.TAG, logoutState.CLASS_NAME, "HTTP code returned(logoff state): ", status);

        // Only 200 and 302 replies are parsed for a GIS message. Any other code is stored with its
        // body as an error trace and treated as a finished logout.
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_MOVED_TEMP)
        {
            ConnectionLogger.e(logoutState.TAG, logoutState.CLASS_NAME,
                String.format("GIS logout failure: HTTP code = %d", status));

            logoutState.addErrorTrace(String.valueOf(p_response.getResponseCode()), p_response.responseBody);

            /*
             * if any error, ignore and treat as success
             */
            logoutState.postLogoutDoneEvent();
        }
        else
        {
            logoutState.processHttpResponse(p_response);
        }
    }
}
