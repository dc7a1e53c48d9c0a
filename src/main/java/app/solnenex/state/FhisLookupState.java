package app.solnenex.state;

import android.content.Context;
import android.content.Intent;

import com.sollevel.auth.fhis.FHISWebViewActivity;

import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.statemachine.StateMachineEvent;

import app.device.state.AmIOnEntry;
import app.diagnostics.accumulator.LeafAccumulator;
import app.events.EventCenter;
import app.http.OMHttpClient;
import app.net.http.HttpResponse2;
import app.net.http.HttpResponseHandler;
import app.receiver.EventListener;
import app.statemachine2.StateMachine;
import fhis.cache.FhisAction;
import fhis.cache.FhisData;
import fhis.cache.FhisDbHelper;
import fhis.payload.WifiPayload;
import logging.connection.ConnectionLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * FHIS Lookup State: loads the FHIS config of the SSID from fhis.sqlite, fetches the sniff URL and
 * picks the action whose footprint regex matches the page. A "url" action goes to the authenticate
 * state; any other (a script) runs in FHISWebViewActivity, and the code it reports goes to
 * TestAmIOn. A page that already gives the Am-I-On answer goes to TestAmIOn; no config or no
 * matching footprint fails with 22002, a failed fetch with 22005.
 */
public class FhisLookupState extends FhisBaseState
{
    public final Context context;
    public FhisData fhisData;
    public String ssid;
    public final EventListener<OMFhisWebViewStatusEvent> webViewListener = new WebViewStatusListener(this);

    public FhisLookupState(Context context, StateMachine stateMachine)
    {
        super("FHISLookupState: ", stateMachine);
        this.context = context;
    }

    @Override
    public void onEnter()
    {
        WifiPayload payload = (WifiPayload) mPayload;
        ssid = payload.ssid;
        fhisData = FhisDbHelper.getInstance(context).getFhisData(payload.ssid);
        if (fhisData == null)
        {
            ConnectionLogger.error(TAG, "No FHIS config for this network");
            postLookupFailed(22002);
            return;
        }
        addLeafAccumulator(new LeafAccumulator("LookupURL", config.sniffUrl));
        OMHttpClient httpClient = new OMHttpClient(null, "");
        httpClient.followHtmlRedirect = true;
        httpClient.setHandler(new LookupResponseHandler(this));
        httpClient.sendHttpRequest(config.sniffUrl, 0, null, 0);
    }

    public final void processPage(String body)
    {
        ArrayList<AmIOnEntry> expected = config.accessPoints;
        if (expected != null)
        {
            for (AmIOnEntry entry : expected)
            {
                if (entry.expectedResponse != null && body.contains(entry.expectedResponse))
                {
                    ConnectionLogger.info(TAG, "Already online, testing Am-I-On");
                    StateMachineEvent event = new TestAmIOnReqEvt();
                    event.mAccumulator = mAccumulator;
                    postEvent(event);
                    return;
                }
            }
        }
        for (Map.Entry<String, String> footprint : fhisData.regexMap.entrySet())
        {
            if (Pattern.compile(footprint.getKey()).matcher(body).find())
            {
                ConnectionLogger.info(TAG, "Footprint matched, action " + footprint.getValue());
                FhisAction action = fhisData.getFhisAction(footprint.getValue());
                if (action != null && !"url".equalsIgnoreCase(action.mActionType))
                {
                    startWebView(footprint.getKey(), footprint.getValue());
                    return;
                }
                StateMachineEvent event = new AuthenticateEvt(footprint.getValue(), fhisData);
                event.mAccumulator = mAccumulator;
                postEvent(event);
                return;
            }
        }
        ConnectionLogger.error(TAG, "No FHIS footprint matches the page");
        postLookupFailed(22002);
    }

    /**
     * Runs the matched script action in the web view; its status event (-1, or the code of a page
     * that failed) starts TestAmIOn with that code.
     */
    public final void startWebView(String regex, String actionId)
    {
        EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class, webViewListener);
        Intent intent = new Intent(context, FHISWebViewActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("lastUrl", config.sniffUrl);
        intent.putExtra("regex", regex);
        intent.putExtra("regexActionId", actionId);
        intent.putExtra("jsFhisData", fhisData);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onExit()
    {
        EventCenter.getInstance().unsubscribe(webViewListener);
    }

    public final void postLookupFailed(int errorCode)
    {
        addAuthenticationResult(errorCode, "0");
        StateMachineEvent event = new LookupFailedEvt(errorCode);
        event.mAccumulator = mAccumulator;
        postEvent(event);
    }

    private static class WebViewStatusListener extends EventListener<OMFhisWebViewStatusEvent>
    {
        public final FhisLookupState state;

        public WebViewStatusListener(FhisLookupState state)
        {
            this.state = state;
        }

        @Override
        public void onEvent(OMFhisWebViewStatusEvent event)
        {
            StateMachineEvent next = new TestAmIOnReqEvt(event.status);
            next.mAccumulator = state.mAccumulator;
            state.postEvent(next);
        }
    }

    private static class LookupResponseHandler extends HttpResponseHandler
    {
        public final FhisLookupState state;

        public LookupResponseHandler(FhisLookupState state)
        {
            this.state = state;
        }

        @Override
        public void onSuccess(HttpResponse2 response)
        {
            String body = response.responseBody;
            state.processPage(body == null ? "" : body);
        }

        @Override
        public void onError(HttpResponse2 response)
        {
            state.addErrorTrace(String.valueOf(response.getResponseCode()), response.responseBody);
            state.postLookupFailed(22005);
        }
    }
}
