/*
 * Checks in-flight connectivity through a chain of asynchronous HTTP calls, and separately fetches
 * flight details. checkInflightStatus requests the portal status; when that reports available,
 * handlePortalStatus requests the service status, and handleConnectionState turns that reply into
 * SUCCESS or FAILURE via reportResult. A portal reply that fails, is empty or cannot be parsed
 * goes to checkFalsePositive instead, whose outcome also ends in reportResult. Every request gets
 * its own UnitedResponseListener, which routes the reply back to the service by request id.
 * getFlightInformation parses a flight payload and broadcasts it as a FlightInfoAvailableEvent.
 */
package inflight.united;

import android.content.Context;
import android.net.Network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.events.FlightInfoAvailableEvent;

import app.connection.NetworkTransportHelper;
import app.connection.states.PreAmIonState;
import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.net.http.HeaderMap;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.ResponseListener;
import inflight.policy.AuthServicePolicy;
import inflight.policy.ServiceCategory;

import java.lang.ref.WeakReference;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitedInflightService extends InflightService
{
    private static final String TAG = "OM.UnitedInflightService";

    /* ------ request ids ------- */
    private static final int SERVICE_HEALTH_REQUEST_ID = 10;
    /**
     * Each id travels with its async call and comes back in response.requestId, where onResponse
     * switches on it, so the four values must stay distinct.
     */
    private static final int PORTAL_STATUS_REQUEST_ID = 20;
    private static final int FLIGHT_INFO_REQUEST_ID = 30;
    private static final int FALSE_POSITIVE_REQUEST_ID = 40;
    /* -------------------------- */

    private static final String API_KEY = "X-IPASS-APPLICATION-ID";
    // the key you'll get after you request an API key
    private static final String API_KEY_VALUE = "YOUR_APPLICATION_ID";

    /**
     * Copied from the policy's authMethod; handleFlightInfo passes it as the first argument of
     * every UnitedFlightInfo it builds.
     */
    public final String flightId;
    public final AuthServicePolicy.Api portalStatusApi;
    public final AuthServicePolicy.Api serviceStatusApi;
    public final AuthServicePolicy.Api flightInfoApi;
    /**
     * May be null, in which case checkFalsePositive reports FAILURE without sending a request; the
     * other three APIs are read without a null check, so they must be present.
     */
    public final AuthServicePolicy.Api falsePositiveApi;
    public final Context context;
    /**
     * Last RetryAfterSeconds value from a service-status reply; while it is positive, reportResult
     * uses it in place of serviceStatusApi.retryInterval.
     */
    public int retryAfterSeconds;

    public UnitedInflightService(AuthServicePolicy authServicePolicy, Context context)
    {
        flightId = authServicePolicy.authMethod;
        portalStatusApi = authServicePolicy.getApi(ServiceCategory.PortalStatus);
        serviceStatusApi = authServicePolicy.getApi(ServiceCategory.ServiceStatus);

        flightInfoApi = authServicePolicy.getApi(ServiceCategory.FlightInformation);
        falsePositiveApi = authServicePolicy.getApi(ServiceCategory.FalsePositiveStatus);
        this.context = context;
    }

    @Override
    public void checkInflightStatus()
    {
        String url = portalStatusApi.url;
        HeaderMap headers = new HeaderMap();
        // Every request except the false-positive check carries this application-id header.
        headers.addHeader(API_KEY, API_KEY_VALUE);
        // each request has its own listener
        UnitedResponseListener listener = new UnitedResponseListener();
        // Starts the status chain; the reply comes back to onResponse with
        // PORTAL_STATUS_REQUEST_ID and is handled by handlePortalStatus.
        listener.fetchWithNetwork(url, headers, PORTAL_STATUS_REQUEST_ID);
    }

    @Override
    public void getFlightInformation()
    {
        String url = flightInfoApi.url;
        HeaderMap headers = new HeaderMap();
        headers.addHeader(API_KEY, API_KEY_VALUE);
        // each request has its own listener
        UnitedResponseListener listener = new UnitedResponseListener();
        // The reply goes to handleFlightInfo; a failed request is only logged, so no event is
        // broadcast.
        listener.fetchWithNetwork(url, headers, FLIGHT_INFO_REQUEST_ID);
    }

    /**
     * If false positive, service status is not available.
      */
    public final void checkFalsePositive()
    {
        if (falsePositiveApi != null)
        {
            Logger2.info(TAG,
                    new Object[]{
                            "Checking false positive API"});
            // each request has its own listener
            UnitedResponseListener listener = new UnitedResponseListener();
            // Sent with no headers; onResponse counts only an HTTP 200 as a false positive.
            listener.fetchWithNetwork(falsePositiveApi.url, null, FALSE_POSITIVE_REQUEST_ID);
        }
        else
        {
            // Without a false-positive API the outcome is a plain FAILURE with flag 128, the same
            // flag the API path reports.
            reportResult(InflightResult.FAILURE, 128);
        }
    }

    public final void handleConnectionState(HttpResponse2 response)
    {
        if (response != null)
        {
            String result = response.responseBody;
            if(result != null) {
                try
                {
                    JSONObject jObj = new JSONObject(result);
                    // getString throws JSONException when the key is absent, so a reply without
                    // ConnectionState takes the catch path below.
                    String connectionState = jObj.getString("ConnectionState");
                    // RetryAfterSeconds is optional. A reply without it clears the stored hint.
                    String retryAfter = jObj.optString("RetryAfterSeconds", null);
                    retryAfterSeconds = NumberParser.getInteger(retryAfter);
                    // Only the exact lowercase string "available" counts as success, reported with
                    // flag -1; any other value gives flag 129.
                    if (connectionState != null && connectionState.equals("available"))
                    {
                        reportResult(InflightResult.SUCCESS, -1);
                        return;
                    }
                    else
                    {
                        reportResult(InflightResult.FAILURE,
                                129);
                        return;
                    }
                }
                catch (JSONException e)
                {
                    // The catch does not return, so after onParseException the method falls
                    // through to the FAILURE report at the end, and the listener receives both
                    // callbacks.
                    Logger2.error(TAG, "JSONException : ", e.getMessage());
                    if (listener != null)
                    {
                        ((PreAmIonState.InflightListener) listener).onParseException();
                    }
                }
            }
        }
        // Reached for a null response, a null body or a JSON error; both parsed branches above
        // return before this line.
        reportResult(InflightResult.FAILURE, 129);
    }

    /**
     * Passes the outcome and a retry interval to the listener; nothing happens when no listener is
     * set.
     */
    public final void reportResult(InflightResult r, int flagError)
    {
        if (listener != null)
        {
            // use whichever is longer
            int retry = portalStatusApi.retryInterval;
            // The service-side value is RetryAfterSeconds when positive, otherwise
            // serviceStatusApi.retryInterval. Example: portal 30 and service 60 give 60; portal 90
            // with RetryAfterSeconds 10 gives 90; portal 0 and service 0 give the 5000 fallback.
            int serviceRetry = retryAfterSeconds > 0 ? retryAfterSeconds
                    : serviceStatusApi.retryInterval;
            // The 5000 fallback applies only when both values are equal and not positive; a larger
            // portal value is kept as it is, so portal 0 against service -1 stays 0.
            if (retry <= serviceRetry)
            {
                if (retry < serviceRetry)
                {
                    retry = serviceRetry;
                }
                else if (retry <= 0)
                {
                    retry = 5000;
                }
            }
            ((PreAmIonState.InflightListener) listener).onInflightStatus(r, flagError, retry);
        }
    }

    public final void handlePortalStatus(HttpResponse2 response)
    {
        // A null response or an empty body skips parsing and goes straight to checkFalsePositive
        // at the end.
        if (response != null && !StringUtils.isNullOrEmpty(response.responseBody))
        {
            //if have response need to parse it
            try
            {
                JSONObject jObj = new JSONObject(response.responseBody);
                // A missing PortalStatus key throws JSONException and is handled below like
                // malformed JSON.
                String portalStatus = jObj.getString("PortalStatus");
                if (portalStatus != null && portalStatus.equals("available"))
                {
                    Logger2.info(TAG,
                            new Object[]{
                                    "Health check success! Performing internet check.."});
                    //See if we have internet
                    String url = serviceStatusApi.url;
                    HeaderMap headers = new HeaderMap();
                    headers.addHeader(API_KEY, API_KEY_VALUE);

                    // each request has its own listener
                    UnitedResponseListener listener = new UnitedResponseListener();
                    // The chain continues in handleConnectionState; returning here keeps the
                    // false-positive check from also running.
                    listener.fetchWithNetwork(url, headers, SERVICE_HEALTH_REQUEST_ID);
                    return;
                }
                else
                {
                    Logger2.error(TAG, "Not available");
                    // A parsed reply that is not "available" ends the chain with flag 128 and no
                    // false-positive check.
                    reportResult(InflightResult.FAILURE, 128);
                    return;
                }
            }
            catch (JSONException e)
            {
                Logger2.error(TAG, "JSONException : ", e.getMessage());
                // The catch does not return, so the false-positive check still runs after
                // onParseException.
                if (listener != null)
                {
                    ((PreAmIonState.InflightListener) listener).onParseException();
                }
            }
        }

        checkFalsePositive();
    }

    /**
     * Handles one request's reply and hands it to the service through serviceRef; once that
     * reference has been cleared, every handler call is skipped.
     */
    private class UnitedResponseListener implements ResponseListener
    {
        public final WeakReference<UnitedInflightService> serviceRef;

        public UnitedResponseListener()
        {
            serviceRef = new WeakReference<UnitedInflightService>(UnitedInflightService.this);
        }

        @Override
        public void onResponse(HttpResponse2 response)
        {
            // Successful replies go to the matching handler. Failed ones are logged with their
            // throwable and, except for flight info, passed on as null or false, so the status
            // chain still ends in a result.
            if (response.isSuccess())
            {
                int requestId = response.requestId;
                switch (requestId)
                {
                    case PORTAL_STATUS_REQUEST_ID:
                        onPortalStatus(response);
                        break;
                    case SERVICE_HEALTH_REQUEST_ID:
                        onConnectionState(response);
                        break;
                    case FLIGHT_INFO_REQUEST_ID:
                        if (serviceRef.get() != null)
                        {
                            serviceRef.get().handleFlightInfo(response);
                        }
                        break;
                    case FALSE_POSITIVE_REQUEST_ID:
                        // Any response code other than 200 counts as not a false positive, which
                        // handleFalsePositive reports as FAILURE.
                        boolean falsePositive = response.getResponseCode() == 200;
                        onFalsePositive(falsePositive);
                        break;
                }
            }
            else
            {
                int requestId = response.requestId;
                switch (requestId)
                {
                    case PORTAL_STATUS_REQUEST_ID:
                        Logger2.info(TAG,
                                new Object[]{String.format("Health check failed! - %s",
                                        response.throwable)});
                        // With null, handlePortalStatus skips parsing and falls back to
                        // checkFalsePositive.
                        onPortalStatus(null);
                        break;
                    case SERVICE_HEALTH_REQUEST_ID:
                        Logger2.info(TAG,
                                new Object[]{String.format("Internet check failed! - %s",
                                        response.throwable)});
                        // With null, handleConnectionState goes straight to FAILURE with flag 129.
                        onConnectionState(null);
                        break;
                    case FLIGHT_INFO_REQUEST_ID:
                        Logger2.info(TAG,
                                new Object[]{String.format("Flight info failed! - %s",
                                        response.throwable)});
                        // No handler is called, so a failed flight-info request produces no event.
                        break;
                    case FALSE_POSITIVE_REQUEST_ID:
                        Logger2.info(TAG,
                                new Object[]{String.format("False positive check failed! - %s",
                                        response.throwable)});
                        // Treated like a non-200 reply, so the result is FAILURE with flag 128.
                        onFalsePositive(false);
                }
            }
        }

        public final void onFalsePositive(boolean falsePositive)
        {
            if (serviceRef.get() != null)
            {
                serviceRef.get().handleFalsePositive(falsePositive);
            }
        }

        public final void onConnectionState(HttpResponse2 response)
        {
            if (serviceRef.get() != null)
            {
                serviceRef.get().handleConnectionState(response);
            }
        }

        public final void onPortalStatus(HttpResponse2 response)
        {
            if (serviceRef.get() != null)
            {
                serviceRef.get().handlePortalStatus(response);
            }
        }

        /**
         * Builds a fresh OkHttpClientImpl for each request and sends the request asynchronously
         * with this listener as the callback, so the reply returns to onResponse tagged with
         * requestId.
         */
        public void fetchWithNetwork(String url, HeaderMap headers, int requestId)
        {
            NetworkTransportHelper transport = NetworkTransportHelper.getInstance(context);
            Network network = transport.getTransportNetwork();
            // When the helper reports a transport network, that network's socket factory is used
            // so the request goes out on it; otherwise null is passed.
            SocketFactory socketFactory = (network != null) ? network.getSocketFactory() : null;
            OkHttpClientImpl httpClient = new OkHttpClientImpl(socketFactory, true,
                    null, true,
                    60, 60, true, true,
                    false, null);
            httpClient.getAsync(requestId, url, null, headers, this);
        }

    }

    public final void handleFalsePositive(boolean falsePositive)
    {
        Logger2.info(TAG, new Object[]{"isFalsePositive = ", falsePositive});
        // A confirmed false positive (HTTP 200) is reported as UNKNOWN rather than FAILURE; both
        // outcomes carry flag 128.
        InflightResult result = (falsePositive) ? InflightResult.UNKNOWN : InflightResult.FAILURE;
        reportResult(result, 128);
    }

    public final void handleFlightInfo(HttpResponse2 response)
    {
        // Without a body there is nothing to parse, and no event is sent.
        if (response == null || response.responseBody == null)
        {
            Logger2.info(TAG, new Object[]{"Cannot process inflight info"});
            return;
        }

        UnitedFlightPayload payload = null;
        try
        {
            Gson gson = new Gson();
            // Gson maps the JSON keys onto UnitedFlightPayload through its SerializedName
            // annotations; absent keys leave the fields null or false.
            payload = gson.fromJson(response.responseBody, UnitedFlightPayload.class);
        }
        catch (JsonSyntaxException j)
        {
            // On malformed JSON the payload stays null, so the block below is skipped and nothing
            // is broadcast.
            Logger2.error(TAG, j.getMessage());
        }
        if (payload != null)
        {
            //construct inflight param from payload
            UnitedFlightInfo fInfo = new UnitedFlightInfo(flightId, payload.flightGuid,
                    payload.flightNumber, payload.noseNumber,
                    payload.originIata, payload.arrivalIata,
                    payload.departureTimeLocal, payload.synthetic, null);
            Logger2.logFiltered(1, TAG, new Object[]{"FlightInfo = ", fInfo.toString()});
            FlightInfoAvailableEvent event = new FlightInfoAvailableEvent(fInfo);
            // Subscribers to FlightInfoAvailableEvent on EventCenter receive the new
            // UnitedFlightInfo.
            EventCenter.getInstance().broadcast(event);
        }
    }

    /**
     * Shape of the flight-info JSON reply; each field reads the key named in its annotation, and
     * the scheduled local departure time is copied into UnitedFlightInfo.departureTime.
     */
    static class UnitedFlightPayload implements NonObfuscateable
    {
        @SerializedName("FlightGUID")
        public String flightGuid;

        @SerializedName("FlightNumber")
        public String flightNumber;

        @SerializedName("NoseNumber")
        public String noseNumber;

        @SerializedName("OriginIATA")
        public String originIata;

        @SerializedName("ArrivalIATA")
        public String arrivalIata;

        @SerializedName("ScheduledDepartureTimeLocal")
        public String departureTimeLocal;

        @SerializedName("IsSynthetic")
        public boolean synthetic;
    }
}
