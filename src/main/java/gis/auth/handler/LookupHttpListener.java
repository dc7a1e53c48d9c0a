/*
 * Routes HTTP callbacks for one lookup request back to its LookupState, which decides whether to
 * parse the reply, retry or fail.
 */
package gis.auth.handler;

import java.net.HttpURLConnection;

import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import logging.connection.ConnectionLogger;

public class LookupHttpListener extends HttpResponseHandler
{
    public final LookupState lookupState;

    public LookupHttpListener(LookupState p_lookupState)
    {
        lookupState = p_lookupState;
    }

    @Override
    public void onError(HttpResponse2 p_response)
    {
        int status = p_response.getResponseCode();

        ConnectionLogger.e(lookupState.TAG, lookupState.CLASS_NAME, String.format("Http error. Code = %d", status));

        lookupState.addGisResponseDataToLoginInfoAccumulator("lookup", p_response);

        lookupState.addErrorTrace(String.valueOf(p_response.getResponseCode()), p_response.throwable.getMessage());

        // Status -4 maps to result 23420 and every other error status to 17402, the same mapping
        // as LookupState.handleHttpError.
        int result;

        switch (status)
        {
            case -4:
                result = 23420;
                break;
            default:
                result = 17402;
                break;
        }

        lookupState.notifyLookupFailure(result);
    }

    @Override
    public void onSuccess(HttpResponse2 p_response)
    {
        int status = p_response.getResponseCode();

        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            lookupState.processResponse(p_response);
        }
        else
        {
            // Codes other than 200 and 302 first get a chance at a 503 retry. The lookup fails
            // with 17402 only if tryHandle503 declines.
            if (!lookupState.tryHandle503(p_response))
            {
                lookupState.handleGisFailure(p_response);
            }
        }
    }
}
