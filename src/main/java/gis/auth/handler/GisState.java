/*
 * Shared base for the GIS authentication states. It provides a blocking delay helper and builders
 * that turn HTTP responses, errors, results and poll attempts into Accumulator trees. Error and
 * poll traces go into the state's own accumulator through the inherited addAccumulator. HTTP
 * response traces go only into the owning GisAuthenticator's connectionFlowAccumulator, and
 * authentication results go into both. Subclasses call these helpers from onEnter and their HTTP
 * callbacks before posting the events that move the state machine on.
 */
package gis.auth.handler;

import org.json.JSONObject;

import app.device.state.StringUtils;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.LeafAccumulator;
import app.net.http.HttpResponse2;
import app.sqm2.ClientUtil;
import app.statemachine2.State;
import app.statemachine2.StateMachine;
import gis.auth.GisAuthenticator;
import gis.message.GisMessageParser;
import logging.connection.ConnectionLogger;

public abstract class GisState extends State
{
    public GisState(String p_stateName, StateMachine p_context)
    {
        super(p_stateName, p_context);
    }

    /**
     * Blocks the calling thread for the given number of seconds, and skips zero or negative values
     * without logging. An interruption ends the wait early and is only logged, so a caller cannot
     * tell a full wait from a shortened one.
     */
    public final void sleepSeconds(int p_delaySeconds)
    {
        try
        {
            if (p_delaySeconds > 0)
            {
                ConnectionLogger.i(TAG, "Sleeping for ", p_delaySeconds);
                Thread.sleep(p_delaySeconds * 1000);
            }
        }
        catch (InterruptedException ex)
        {
            ConnectionLogger.e(TAG, ex.getMessage());
        }
    }

    // waits for the larger of the message delay and the default delay
    public void handleDelay(int p_messageDelay, int p_defaultDelay)
    {
        ConnectionLogger.i(TAG, "handleDelay : messageDelay = ", p_messageDelay, ", default = ", p_defaultDelay);
        // For example, messageDelay 2 with default 5 sleeps 5 seconds, and messageDelay 8 with
        // default 5 sleeps 8. If both are zero or less, sleepSeconds does nothing.
        int sleepTime = p_messageDelay;
        if (sleepTime < p_defaultDelay)
        {
            sleepTime = p_defaultDelay;
        }
        sleepSeconds(sleepTime);
    }

    /**
     * Chooses the logged value by outcome: JSONObject.NULL for a failed request, and an empty
     * string for a success with no body. Otherwise it stores only the WISP access gateway
     * parameter data pulled out by GisMessageParser, wrapped in CDATA. A parser exception is
     * logged and turned into CDATA around an empty string, so the trace is still written.
     */
    public void addGisResponseDataToLoginInfoAccumulator(String p_elementName, HttpResponse2 p_httpResponse)
    {
        Object responseBody = JSONObject.NULL;

        if (p_httpResponse.isSuccess())
        {
            responseBody = "";

            if (!StringUtils.isNullOrEmpty(p_httpResponse.responseBody))
            {
                String wispAccessGatewayParamData;
                try
                {
                    GisMessageParser messageParser = new GisMessageParser();
                    wispAccessGatewayParamData = messageParser.retriveWispAccessGateWayParamData(
                        p_httpResponse.responseBody);
                }
                catch (Exception ex)
                {
                    ConnectionLogger.e(TAG, ex.getMessage());
                    wispAccessGatewayParamData = "";
                }

                if (StringUtils.isNullOrEmpty(wispAccessGatewayParamData))
                {
                    responseBody = StringUtils.encloseWithinCData("");
                }
                else
                {
                    responseBody = StringUtils.encloseWithinCData(wispAccessGatewayParamData);
                }
            }
        }

        addHttpResponseTrace(p_elementName, p_httpResponse, responseBody);
    }

    /**
     * Same outcomes as the method above, except that a successful non-empty body is stored whole
     * in CDATA instead of being reduced to the gateway parameter data.
     */
    public void addFLT2ResponseDataToLoginAccumulator(String p_elementName, HttpResponse2 p_httpResponse)
    {
        Object responseBody;

        if (p_httpResponse.isSuccess())
        {
            if (StringUtils.isNullOrEmpty(p_httpResponse.responseBody))
            {
                responseBody = "";
            }
            else
            {
                responseBody = StringUtils.encloseWithinCData(p_httpResponse.responseBody);
            }
        }
        else
        {
            responseBody = JSONObject.NULL;
        }

        addHttpResponseTrace(p_elementName, p_httpResponse, responseBody);
    }

    /**
     * Attaches the URL, code and response element only to the owner's connectionFlowAccumulator,
     * never to this state's accumulator. If the owner is absent, is not a GisAuthenticator or has
     * no flow accumulator, the trace is silently dropped.
     */
    public final void addHttpResponseTrace(String p_elementName, HttpResponse2 p_httpResponse, Object p_responseBody)
    {
        Accumulator accumulator = new Accumulator(p_elementName);

        accumulator.addChild(new LeafAccumulator("requestURL", p_httpResponse.url));
        accumulator.addChild(new LeafAccumulator("httpResponseCode", p_httpResponse.getResponseCode()));
        accumulator.addChild(new LeafAccumulator("response", p_responseBody));

        StateMachine fsm = mOwner;

        if (fsm != null)
        {
            if (fsm instanceof GisAuthenticator)
            {
                GisAuthenticator gisAuthFsm = (GisAuthenticator) fsm;

                if (gisAuthFsm.connectionFlowAccumulator != null)
                {
                    gisAuthFsm.connectionFlowAccumulator.addChild(accumulator);
                }
            }
        }
    }

    public void addErrorTrace(String p_code, String p_detail)
    {
        Accumulator errAccum = new Accumulator("ErrorTrace");
        errAccum.addChild(new LeafAccumulator("Code", p_code));
        errAccum.addChild(new LeafAccumulator("Detail", p_detail));

        addAccumulator(errAccum);
    }

    /**
     * Records the code, status text and end time (GMT string and epoch milliseconds) on this
     * state's accumulator. When the owner has a flow accumulator, the code is repeated there as an
     * int instead of a string.
     */
    public void addAuthenticationResult(int p_code, String p_status)
    {
        mAccumulator.addChild(new LeafAccumulator("connectionStatusCode", String.valueOf(p_code)));
        ConnectionLogger.i(TAG, "SQM_CODE: ", p_code);
        mAccumulator.addChild(new LeafAccumulator("connectionStatus", p_status));
        mAccumulator.addChild(new LeafAccumulator("ConnectionEndTime", ClientUtil.getCurrentGmtTime()));
        mAccumulator.addChild(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        StateMachine fsm = mOwner;

        if (fsm != null)
        {
            if (fsm instanceof GisAuthenticator)
            {
                GisAuthenticator gisAuthFsm = (GisAuthenticator) fsm;

                if (gisAuthFsm.connectionFlowAccumulator != null)
                {
                    gisAuthFsm.connectionFlowAccumulator.addChild(
                        new LeafAccumulator("connectionStatusCode", p_code));
                }
            }
        }
    }

    public void addLoginPollTrace(HttpResponse2 p_response, String p_resp, int p_redirectCount)
    {
        // <AuthLoginPollTrace><GISRedirectCount>0</GISRedirectCount><URL></URL><Resp></Resp></AuthLoginPollTrace>
        Accumulator authLoginPollTraceAccum = new Accumulator("AuthLoginPollTrace");
        authLoginPollTraceAccum.addChild(
            new LeafAccumulator("GISRedirectCount", String.valueOf(p_redirectCount)));
        // Only the response's URL is used here; the logged body is the separate p_resp string.
        authLoginPollTraceAccum.addChild(new LeafAccumulator("URL", p_response.url));
        authLoginPollTraceAccum.addChild(new LeafAccumulator("Resp", p_resp));

        super.addAccumulator(authLoginPollTraceAccum);
    }

    /**
     * Prepends the digit 9 to the decimal code, so 17402 becomes 917402. A negative code gives
     * text such as "9-4", and a code of nine or more digits exceeds the int range;
     * Integer.parseInt throws NumberFormatException in both cases.
     */
    public int toPrefixedCode(int p_code)
    {
        int result;
        result = Integer.parseInt("9" + String.valueOf(p_code));

        return result;
    }
}
