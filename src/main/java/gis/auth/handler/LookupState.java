/*
 * Discovers the GIS login endpoint by following gateway replies until a GIS message names a login
 * URL. onEnter resets the per-lookup fields, then either handles a connect response supplied in
 * the payload or requests the payload's start URL. continueLookup sends each follow-up request,
 * and LookupHttpListener passes replies back to processResponse, handleGisFailure or the 503 hook.
 * processHttpResponse dispatches parsed GIS messages by type and code, while replies without GIS
 * tags go to handleNoGisTags, which follows meta refresh and 302 redirects. A lookup ends by
 * posting AuthenticateEvt, AuthSuccessEvt when the page shows an existing session, or
 * LookupFailedEvt through notifyLookupFailure.
 */
package gis.auth.handler;

import java.net.HttpURLConnection;

import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;

import app.config.Config;
import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.http.OMHttpClient;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import app.util.AppHelpers;
import gis.auth.payload.LookupPayload;
import gis.message.GisMessage;
import gis.message.GisMessageParser;
import gis.message.GisUtil;
import logging.connection.ConnectionLogger;

public class LookupState extends GisState
{
    /**
     * Counts the 302 redirects followed in the current lookup. It is reset in onEnter, raised only
     * by the 302 branch of handleNoGisTags, and written as GISRedirectCount on each
     * continueLookup. Meta refresh hops do not count.
     */
    public int redirectCount;
    /**
     * First URL of the lookup: the connect response's URL or the payload's start URL. It is passed
     * on in AuthenticateEvt and is the last-resort 503 retry target.
     */
    public String amIOnUrl;
    public String[] gisTags;

    /**
     * Set after each request in continueLookup and empty until the first one. It serves as the
     * fallback next URL for a proxy reply and as a 503 retry target.
     */
    public String lastLookupUrl;

    /**
     * Set from a PROXY_DETECTED reply, and reset in onEnter to an empty string, not null.
     */
    public String proxyUrl; // if we get a proxy, we use it to retry 503s

    public LookupState(StateMachine p_context)
    {
        super("LookupState: ", p_context);
    }

    public LookupState(String p_stateName, StateMachine p_context)
    {
        super(p_stateName, p_context);
    }

    /**
     * Returns false here, so tryHandle503 never retries in this class. A subclass that returns
     * true must also override responseContains503 and handle503Retry.
     */
    public boolean canHandle503Errors()
    {
        return false;
    }

    /**
     * Called only from tryHandle503, after both canHandle503Errors and responseContains503 return
     * true, with the URL that method picked.
     */
    public void handle503Retry(HttpResponse2 p_response, String p_lastLookupUrl)
    {
        ConnectionLogger.e(TAG, "Should never come here. Something is wrong!!");
    }

    /**
     * Static, so one value is shared by every LookupState instance. tryHandle503 lowers it to 2
     * when it falls back to amIOnUrl, and this class never reads it.
     */
    public static int retry503Limit = 5;

    
    public boolean responseContains503(HttpResponse2 p_response)
    {
        return false;
    }

    /**
     * Picks a retry target in priority order: the proxy URL when the failing reply came from it,
     * else lastLookupUrl if set, else amIOnUrl with the limit lowered to 2. For example, with
     * proxyUrl empty and lastLookupUrl set, lastLookupUrl is retried. A true result means the
     * retry now owns the outcome, so callers must not also report a failure.
     */
    public final boolean tryHandle503(HttpResponse2 p_response)
    {
        boolean isReattempted = false;

        if (canHandle503Errors() && responseContains503(p_response))
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Handling 503 error for response : ", p_response.responseBody);

            String urlToRetry;
            if (proxyUrl != null && p_response.url.equals(proxyUrl))
            {
                urlToRetry = proxyUrl;
            }
            else if (!StringUtils.isNullOrEmpty(lastLookupUrl))
            {
                urlToRetry = lastLookupUrl;
            }
            else
            {
                retry503Limit = 2;
                urlToRetry = amIOnUrl;
            }

            handle503Retry(p_response, urlToRetry);

            isReattempted = true;
        }
        else
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Will not handle 503");
        }

        return isReattempted;
    }

    /**
     * Fails with 17402 whatever the status, after recording both an error trace and the lookup
     * response trace.
     */
    public final void handleGisFailure(HttpResponse2 p_response)
    {
        int status = p_response.getResponseCode();
        int result = 17402;

        ConnectionLogger.e(TAG, CLASS_NAME, String.format("GIS failure: HTTP code = %d", status));

        addErrorTrace(String.valueOf(p_response.getResponseCode()), p_response.responseBody);

        addGisResponseDataToLoginInfoAccumulator("lookup", p_response);

        notifyLookupFailure(result);
    }

    /**
     * Each hop sends a new request whose reply arrives through a fresh LookupHttpListener.
     * GISRedirectCount goes through updateLeafAccumulator, while a LookupURL leaf is added for
     * every hop.
     */
    public void continueLookup(String p_lookupUrl)
    {
        ConnectionLogger.i(TAG, CLASS_NAME, String.format("lookup URL: %s", p_lookupUrl));

        mAccumulator.updateLeafAccumulator(
            new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));

        super.addLeafAccumulator(new LeafAccumulator("LookupURL", p_lookupUrl));
        String appName = AppConstants.appName;
        OMHttpClient lookupClient = new OMHttpClient(null, appName, gisTags);
        lookupClient.setHandler(new LookupHttpListener(this));
        lookupClient.sendHttpRequest(p_lookupUrl, 0, null, 0);

        // store it so we can use this url if we get a 503 and retry
        lastLookupUrl = p_lookupUrl;
    }

    /**
     * Handles a reply with no GIS message by its HTTP status. 200 checks for an existing session
     * and then a meta refresh, 302 follows the Location header, 503 tries the retry hook, and any
     * other status goes to handleHttpError.
     */
    public void handleNoGisTags(HttpResponse2 p_response)
    {
        int status = p_response.getResponseCode();
        String metaRefreshUrl;
        String redirectUrl;
        int result;

        switch (status)
        {
            case HttpURLConnection.HTTP_OK: //200
                String responseBody = p_response.responseBody;
                LookupPayload payload = (LookupPayload) mPayload;
                String requestID = payload.requestId;
                // If the page contains the payload's non-empty requestId, the session is taken as
                // already logged in: AuthSuccessEvt is posted with code 14407 and the lookup
                // stops.
                if (!StringUtils.isNullOrEmpty(requestID) && responseBody != null && responseBody.contains(requestID))
                {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "GIS already logged in");
                    //post AuthSuccessEvt
                    AuthSuccessEvt authSuccessEvt = new AuthSuccessEvt(null, 14407, null);
                    authSuccessEvt.mAccumulator = mAccumulator;
                    super.postEvent(authSuccessEvt);
                    return;
                }
                metaRefreshUrl = new GisUtil(TAG).getMetarefreshURL(responseBody);
                if (StringUtils.isNullOrEmpty(metaRefreshUrl))
                {
                    // With no meta refresh URL, an empty body fails with 17508. Otherwise the 503
                    // hook gets a chance before the lookup fails with 17103.
                    if (StringUtils.isNullOrEmpty(p_response.responseBody))
                    {
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Error: Empty page.");
                        result = 17508;
                        notifyLookupFailure(result);
                    }
                    else if (tryHandle503(p_response))
                    {
                        //retrying 503
                    }
                    else
                    {
                        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Error: no gis tags found");
                        result = 17103;
                        notifyLookupFailure(result);
                    }
                }
                else
                {
                    ConnectionLogger.i(TAG, CLASS_NAME, AppHelpers.concatStrings("got metarefresh URL: ", metaRefreshUrl));
                    continueLookup(metaRefreshUrl);
                }
                break;

            case HttpURLConnection.HTTP_MOVED_TEMP: //302
                redirectCount++;

                // Six redirects are allowed: the seventh 302 raises the count to 7 and fails with
                // 17502.
                if (redirectCount > 6)
                {
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "GIS failure, redirect count exceeded!!!");
                    result = 17502;
                    notifyLookupFailure(result);
                }
                else
                {
                    GisUtil gisUtil = new GisUtil(TAG);

                    redirectUrl = gisUtil.getRedirectURL(p_response);

                    if (StringUtils.isNullOrEmpty(redirectUrl))
                    {
                        if (tryHandle503(p_response))
                        {
                            //retrying 503
                        }
                        else
                        {
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "Error: 302 Location header not found");
                            result = 17302;
                            notifyLookupFailure(result);
                        }
                    }
                    else
                    {
                        ConnectionLogger.i(TAG, CLASS_NAME, AppHelpers.concatStrings("got redirect URL: ", redirectUrl));
                        continueLookup(redirectUrl);
                    }
                }
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE: //503
                if (tryHandle503(p_response))
                {
                    //retrying 503
                }
                else
                {
                    handleHttpError(p_response, status);
                }
                break;
            default:
                handleHttpError(p_response, status);
                break;
        }
    }

    /**
     * Every failure in this class ends here. The code is recorded with status "0" through
     * addAuthenticationResult, then a LookupFailedEvt carrying the accumulator is posted.
     */
    public void notifyLookupFailure(int p_result)
    {
        addAuthenticationResult(p_result, "0");

        LookupFailedEvt evt = new LookupFailedEvt(p_result);
        evt.mAccumulator = mAccumulator;

        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        // Clears the fields left by any earlier lookup in this state before a new one starts.
        redirectCount = 0;
        lastLookupUrl = "";
        amIOnUrl = Config.getInstance(mAppContext).getAmIOnUrl();
        proxyUrl = "";

        // mPayload must be a LookupPayload, and its response field decides whether a first request
        // is needed at all.
        LookupPayload payload = (LookupPayload) mPayload;
        HttpResponse2 connectResponse = payload.response;
        gisTags = payload.protocols;

        if (connectResponse != null)
        {
            // a connect response was supplied, process it directly
            amIOnUrl = connectResponse.url;
            processResponse(connectResponse);
        }
        else
        {
            // simply start a directed lookup
            amIOnUrl = payload.getStartUrl();
            continueLookup(amIOnUrl);
        }
    }

    /**
     * Records the response trace before parsing, so every reply reaching this point is logged even
     * if handling then fails.
     */
    public final void processResponse(HttpResponse2 p_response)
    {
        addGisResponseDataToLoginInfoAccumulator("lookup", p_response);

        processHttpResponse(p_response);

    }

    /**
     * Unlike processResponse this method is not final, so subclasses can replace it. A parsed GIS
     * message is dispatched by message type and response code; anything else becomes an
     * AuthDiscovery trace and goes to handleNoGisTags.
     */
    public void processHttpResponse(HttpResponse2 p_response)
    {
        GisMessageParser messageParser;
        GisMessage gisMessage = null;

        String responseBody = p_response.responseBody;

        ConnectionLogger.i(TAG, CLASS_NAME, "AP/Gateway response: ", AppUtils.getLogFilteredString(responseBody, 1));

        messageParser = new GisMessageParser();

        if (messageParser.parse(responseBody))
        {
            gisMessage = messageParser.info;

        }

        if (gisMessage != null)
        {
            ConnectionLogger.i(TAG, CLASS_NAME, String.format("Parsed info: %s", gisMessage.toString()));

            super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));

            int messageType = gisMessage.messageType;
            int responseCode = gisMessage.responseCode;
            ConnectionLogger.i(TAG, CLASS_NAME,
                String.format("message type:%s, responseCode %s", messageType, responseCode));
            switch (messageType)
            {
                case 100: // INITIAL_REDIRECT
                    // Code 0 is the only one that moves on to authentication. 255 fails with
                    // 17255, 105 with 17105 and any other code with 17001.
                    switch (responseCode)
                    {
                        case 0:
                            processFinalResponse(gisMessage, p_response);
                            break;
                        case 255:
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                String.format("message type: INITIAL_REDIRECT, response code: %d", responseCode));

                            int result = 17255;
                            notifyLookupFailure(result);
                            break;
                        case 105:
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                String.format("message type: INITIAL_REDIRECT, response code: %d", responseCode));

                            result = 17105;
                            notifyLookupFailure(result);
                            break;
                        default:
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                String.format("unhandled GIS response code during INITIAL_REDIRECT: %d", responseCode));

                            result = 17001;
                            notifyLookupFailure(result);
                            break;
                    }
                    break;
                case 110: // PROXY_DETECTED
                    switch (responseCode)
                    {
                        case 200:
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                String.format("message type: PROXY_DETECTED, response code: %d", responseCode));

                            // Blocks this thread for the delay the gateway requested before
                            // following the next URL.
                            sleepSeconds(gisMessage.delay);

                            String nextUrl = gisMessage.nextUrl;

                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, "processing next url from proxy: ", StringUtils.isNullOrEmpty(nextUrl) ? "empty next url" : nextUrl);

                            String nextUrlToUse;
                            // An empty next URL falls back to the last URL requested. The chosen
                            // URL becomes proxyUrl, which tryHandle503 later compares against the
                            // URL of failing replies.
                            if (!StringUtils.isNullOrEmpty(nextUrl))
                            {
                                nextUrlToUse = nextUrl;
                            }
                            else
                            {
                                nextUrlToUse = lastLookupUrl;
                            }

                            // record trace AuthLoginURLTrace/URL = next URL
                            Accumulator accumulatorPR = new Accumulator("AuthLoginURLTrace");

                            accumulatorPR.addChild(new LeafAccumulator("URL", nextUrlToUse));
                            super.addAccumulator(accumulatorPR);

                            proxyUrl = nextUrlToUse;

                            ConnectionLogger.i(TAG, String.format("Proxy URL = %s", proxyUrl));

                            continueLookup(nextUrlToUse);
                            break;
                        case 255:
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                String.format("message type: PROXY_DETECTED, response code: %d", responseCode));

                            int result = 17255;
                            notifyLookupFailure(result);
                            break;
                        default:
                            ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                                String.format("unhandled GIS response code for message PROXY_DETECTED: %d", responseCode));

                            result = 17001;
                            notifyLookupFailure(result);
                            break;
                    }
                    break;
                // Any message type other than 100 and 110 fails with 17001.
                default:
                    ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                        String.format("unhandled message type: %s", messageType));

                    int result = 17001;
                    notifyLookupFailure(result);
                    break;
            }
        }
        else
        {
            String url = p_response.url;

            // record trace on AuthDiscovery
            Accumulator accumulator = new Accumulator("AuthDiscovery");
            accumulator.addChild(new LeafAccumulator("URL", url));
            accumulator.addChild(new LeafAccumulator("Response", responseBody));

            addAccumulator(accumulator);

            handleNoGisTags(p_response);
        }
    }

    /**
     * Maps status -4 to 23420 and any other status to 17402, stores the status and body as an
     * error trace, and fails the lookup.
     */
    public final void handleHttpError(HttpResponse2 p_response, int p_status)
    {
        int result;
        switch (p_status)
        {
            case -4:
                result = 23420;
                break;
            default:
                result = 17402;
                break;
        }

        ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME, String.format("unhandled Http status code: %d", p_status));

        super.addErrorTrace(String.valueOf(p_status), p_response.responseBody);

        notifyLookupFailure(result);
    }

    /**
     * Records the login URL and location details, then posts AuthenticateEvt with amIOnUrl, the
     * login and abort URLs, the protocol tags and the payload's allowSecure flag. There is no
     * failure path here.
     */
    public void processFinalResponse(GisMessage p_gisMessage, HttpResponse2 p_response)
    {
        super.addLeafAccumulator(new LeafAccumulator("loginUrl", p_gisMessage.loginUrl));
        super.addLeafAccumulator(new LeafAccumulator("locationId", p_gisMessage.accessLocation));
        super.addLeafAccumulator(new LeafAccumulator("locationDescription", p_gisMessage.locationName));

        LookupPayload payload = (LookupPayload) mPayload;

        // notify the gis authenticator that it's time to complete authentication
        AuthenticateEvt evt = new AuthenticateEvt(amIOnUrl, p_gisMessage.loginUrl, 
            p_gisMessage.abortLoginUrl, gisTags, payload.allowSecure);
        evt.mAccumulator = mAccumulator;
        super.postEvent(evt);
    }
}
