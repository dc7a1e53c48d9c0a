/*
 * Ends a GIS session. onEnter sends a request to the logout URL carried in the payload, and
 * LogoutHttpListener passes the reply to processHttpResponse or straight to postLogoutDoneEvent.
 * Every outcome handled here ends by posting LogoffDoneEvt: success, a missing payload or URL, an
 * HTTP error or an unparsable reply. A failed logout is therefore reported the same way as a
 * successful one.
 */
package gis.auth.handler;

import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.diagnostics.accumulator.LeafAccumulator;
import app.http.OMHttpClient;
import app.net.http.HttpResponse2;
import app.statemachine2.StateMachine;
import gis.auth.payload.ProtocolsPayload;
import gis.message.GisMessage;
import gis.message.GisMessageParser;
import logging.connection.ConnectionLogger;

public class LoggingOutState extends GisState
{
    public LoggingOutState(StateMachine p_context)
    {
        super("LoggingOutState: ", p_context);
    }

    // Send the HTTP request to log off the current session
    @Override
    public void onEnter()
    {
        String logoutUrl;
        final String[] tags;
        // mPayload must be a ProtocolsPayload or null; a null payload skips the request and
        // reports logout done at once.
        ProtocolsPayload payload = (ProtocolsPayload) mPayload;

        if ((payload == null))
        {
            ConnectionLogger.e(TAG, CLASS_NAME, "logout payload is null, posting logut success");
            postLogoutDoneEvent();
            return;
        }
        // The logout URL travels in the payload's sessionId field, and protocols supplies the tags
        // passed to the HTTP client.
        logoutUrl = payload.sessionId;
        tags = payload.protocols;

        if (StringUtils.isNullOrEmpty(logoutUrl))
        {
            ConnectionLogger.e(TAG, CLASS_NAME, "No GIS logout URL, sending GIS LogOff Success");
            
            postLogoutDoneEvent();
            return;
        }
        super.addLeafAccumulator(new LeafAccumulator("LogoutURL", logoutUrl));

        OMHttpClient logoutClient;
        String appName = AppConstants.appName;
        logoutClient = new OMHttpClient(null, appName, tags);
        logoutClient.connectTimeout = 4000;
        logoutClient.setReadTimeout(4000);

        LogoutHttpListener listener = new LogoutHttpListener(this);

        logoutClient.setHandler(listener);
        logoutClient.sendHttpRequest(logoutUrl, 0, null, 0);
    }

    public final void processHttpResponse(HttpResponse2 p_response)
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

        // A reply without GIS tags is logged as a protocol error but still completes the logout.
        if (gisMessage == null)
        {
            ConnectionLogger.i(TAG, CLASS_NAME, "Protocol error. GIS logout tags not found");
            postLogoutDoneEvent();
        }
        else
        {
            super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisMessage.toString()));

            ConnectionLogger.i(TAG, CLASS_NAME, String.format("received: %s", gisMessage.toString()));

            int responseCode = gisMessage.responseCode;

            // Only response code 150 is logged as a successful logout. Any other code goes to the
            // diagnostic log, and both paths fall through to the same done event.
            if (responseCode != 150)
            {
                ConnectionLogger.i(TAG, CLASS_NAME, String.format("got GIS response code: %d", responseCode));
                ConnectionLogger.logDiagInfoEx(TAG, CLASS_NAME,
                    String.format("GIS logout failed. unkown error %d", responseCode));
            }
            else
            {
                ConnectionLogger.i(TAG, CLASS_NAME, "Logout success");
            }

            // simply report logout complete regardless
            postLogoutDoneEvent();
        }
    }

    /**
     * Hands this state's accumulator to the event so that the traces collected during logout
     * travel with it.
     */
    public final void postLogoutDoneEvent()
    {
        StateMachineEvent event = new LogoffDoneEvt();
        event.mAccumulator = mAccumulator;

        super.postEvent(event);
    }
}
