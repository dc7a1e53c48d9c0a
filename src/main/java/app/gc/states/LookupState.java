/*
 * Extends the lookup state in two ways: it retries when a response body or the reported login URL
 * contains the text "Error 503", and it follows 302 redirects itself. onEnter resets the counters
 * and URLs, then either reuses a response carried in the LookupPayload or starts a lookup at the
 * payload's start URL. processFinalResponse and handle503Retry both count against retry503Count,
 * so the two kinds of retry share one limit, retry503Limit, until the state is entered again.
 */
package app.gc.states;

import gis.message.GisMessage;
import gis.message.GisUtil;
import gis.auth.payload.LookupPayload;
import app.config.Config;
import logging.connection.ConnectionLogger;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import app.device.state.StringUtils;

public class LookupState extends gis.auth.handler.LookupState
{
    /**
     * Shared count of 503 retries, reset on every entry.
     */
    public int retry503Count = 0;

    public LookupState(final StateMachine sm)
    {
        super("GCLookupState", sm);
    }

    public LookupState(final String className, final StateMachine sm)
    {
        super(className, sm);
    }

    @Override
    public void onEnter()
    {
        retry503Count = 0;
        redirectCount = 0;
        lastLookupUrl = "";
        amIOnUrl = Config.getInstance(mAppContext).getAmIOnUrl();
        proxyUrl = "";

        LookupPayload payload = (LookupPayload) mPayload;
        HttpResponse2 response = payload.response;
        // The payload's protocols become the GIS tags used for this lookup.
        gisTags = payload.protocols;

        // if we have a response, use it instead of calling lookup again
        if (response != null)
        {
            // A reused response sets amIOnUrl to the URL it came from, so no new request is made
            // first.
            amIOnUrl = response.url;
            processResponse(response);
        }
        else
        {
            amIOnUrl = payload.getStartUrl();
            continueLookup(amIOnUrl);
        }
    }

    /**
     * This method overrides the parent class method in order to retry the lookup when the login URL reports an "Error 503".
     */
    @Override
    public void processFinalResponse(final GisMessage gisMessage, final HttpResponse2 resp)
    {
        String loginUrl = gisMessage.loginUrl;
        ConnectionLogger.i(TAG, CLASS_NAME, "loginURL = ", loginUrl);
        // A login URL containing "Error 503" is retried at proxyUrl after sleepSeconds(4) while
        // the shared count is under the limit. Past the limit, it falls through to the parent's
        // handling.
        if ((loginUrl != null) && loginUrl.contains("Error 503"))
        {
            if (retry503Count < retry503Limit)
            {
                retry503Count++;
                sleepSeconds(4);
                continueLookup(proxyUrl);
                return;
            }
            else
            {
                ConnectionLogger.e(TAG, "Max 503 attempts exceeded");
            }
        }
        super.processFinalResponse(gisMessage, resp);
    }

    @Override
    public boolean canHandle503Errors()
    {
        return true;
    }

    @Override
    public boolean responseContains503(final HttpResponse2 response)
    {
        // A null body never counts as a 503 response.
        return (response.responseBody != null && response.responseBody.contains("Error 503"));
    }

    @Override
    public void handle503Retry(final HttpResponse2 resp, String lookupUrl)
    {
        // Below the limit, the count rises, sleepSeconds(4) runs and the lookup repeats at the
        // same URL. At the limit, the response code and body are recorded and the lookup fails
        // with 26011.
        if (retry503Count < retry503Limit)
        {
            retry503Count++;
            ConnectionLogger.i(TAG, CLASS_NAME, String.format("Attempt %d, URL : %s", retry503Count, lookupUrl));
            sleepSeconds(4);
        }
        else
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Max retry attempts exceeded");
            ConnectionLogger.e(TAG, CLASS_NAME, String.format("GIS failure: HTTP code = %d", resp.getResponseCode()));
            addErrorTrace(String.valueOf(resp.getResponseCode()), resp.responseBody);
            addGisResponseDataToLoginInfoAccumulator("lookup", resp);
            notifyLookupFailure(26011);
            return;
        }
        continueLookup(lookupUrl);
    }

    @Override
    public void handleNoGisTags(HttpResponse2 response)
    {
        // for 302, follow the Location header
        if (response.getResponseCode() == 302)
        {
            redirectCount++;
            GisUtil gisUtil = new GisUtil(TAG);
            String lRedirectURL = gisUtil.getRedirectURL(response);
            if (StringUtils.isNullOrEmpty(lRedirectURL))
            {
                ConnectionLogger.logDiagInfoEx(TAG, "Error: 302 Location header not found");
                notifyLookupFailure(17302);
                return;
            }
            super.continueLookup(lRedirectURL);
            return;
        }

        super.handleNoGisTags(response);

    }

}
