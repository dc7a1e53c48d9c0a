/*
 * Runs a chain of HTTP checks on an inflight network and reports the outcome to a listener.
 * checkInflightStatus fetches the service-status URL, and a usable reply reaches
 * handleServiceStatus. That method either reports a result through notifyResult or starts the arch
 * check, whose reply ends in notifyArchStatus with NEW or OLD; the arch check is retried after a
 * pause when the body mentions Error 503. getFlightInformation runs independently and broadcasts a
 * FlightInfoAvailableEvent when the flight details parse. All requests go through
 * InflightCallback, which routes each reply by request id to the matching parser.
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
import app.device.state.AppConstants;
import app.device.state.StringUtils;
import app.events.EventCenter;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.ResponseListener;
import inflight.policy.AuthServicePolicy;
import inflight.policy.ServiceCategory;
import logging.connection.ConnectionLogger;

import java.lang.ref.WeakReference;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;

public class GogoInflightService extends InflightService
{
    private static final String TAG = "SMC.GogoInflightService";

    // request ids
    private static final int SERVICE_STATUS_REQUEST = 10;
    private static final int ARCH_STATUS_REQUEST = 11;
    private static final int FLIGHT_INFO_REQUEST = 12;

    /**
     * Pause taken by parseStatusResponse before each Error 503 retry; it blocks the thread running
     * the callback.
     */
    private static final int SLEEP_BEFORE_RETRY_IN_SECONDS = 4;

    /**
     * Each API is null when the policy lacks that category, and every use below checks for null
     * first.
     */
    public final AuthServicePolicy.Api serviceStatusApi;
    public final AuthServicePolicy.Api flightInfoApi;
    public final AuthServicePolicy.Api archCheckApi;

    public final Context context;

    public final String providerName;
    /**
     * Counts arch-check requests; retryArchCheck sends one only while the count is 2 or less, so
     * this instance sends at most three.
     */
    public int retryCount = 0;

    public GogoInflightService(final AuthServicePolicy policy, final Context context)
    {
        // Becomes the name of each FlightInfo this service broadcasts.
        this.providerName = policy.authMethod;
        serviceStatusApi = policy.getApi(ServiceCategory.ServiceStatus);
        flightInfoApi = policy.getApi(ServiceCategory.FlightInformation);
        archCheckApi = policy.getApi(ServiceCategory.ArchCheckURL);

        this.context = context;
    }

    public final void notifyParseError()
    {
        if (listener != null)
            listener.onParseException();
    }

    public final void notifyArchStatus(final ArchStatus archStatus)
    {
        if (listener != null)
            listener.handleArchStatus(archStatus);
    }

    @Override
    public void checkInflightStatus()
    {
        // A missing API, an empty URL or a URL that HttpUrl cannot parse leaves done false and
        // reports FAILURE at once; otherwise the result arrives later through the callback.
        boolean done = false;

        if  (serviceStatusApi != null)
        {
            final String url = serviceStatusApi.url;
            final String userAgtString = serviceStatusApi.userAgent;

            if  (!StringUtils.isNullOrEmpty(url))
            {
                final HttpUrl httpUrl = HttpUrl.parse(url);

                if  (httpUrl != null)
                {
                    InflightCallback.fetchAsync(new InflightCallback(GogoInflightService.this), url, userAgtString, SERVICE_STATUS_REQUEST);
                    done = true;
                }
                else
                {
                    ConnectionLogger.error(TAG, String.format("Malformed URL! URL = %s", url));
                }
            }
        }

        if  (!done)
            notifyResult(InflightResult.FAILURE);
    }

    /**
     * Parses the response of the service status call.
     */
    public void parseServiceStatusResponse(final String responseBody)
    {
        // The body may be wrapped in a "Response" object or be the bare status object. The wrapped
        // form is tried first: Gson leaves unknown keys unmapped, so a bare body parses as an
        // envelope whose response is null, and the second attempt handles it.
        if  (!StringUtils.isNullOrEmpty(responseBody))
        {
            ServiceStatusEnvelope statusEnvelope;

            try
            {
                statusEnvelope = new Gson().fromJson(responseBody, ServiceStatusEnvelope.class);
            }
            catch  (final JsonSyntaxException e)
            {
                ConnectionLogger.error(TAG, e.getMessage());
                statusEnvelope = null;
            }

            if  (statusEnvelope != null)
            {
                ServiceStatusResponse statusResponse = statusEnvelope.response;

                if  (statusResponse != null)
                {
                    handleServiceStatus(statusResponse);
                    return;
                }

                try
                {
                    statusResponse = new Gson().fromJson(responseBody, ServiceStatusResponse.class);
                }
                catch  (final JsonSyntaxException e)
                {
                    ConnectionLogger.error(TAG, e.getMessage());
                    statusResponse = null;
                }

                if  (statusResponse != null)
                {
                    handleServiceStatus(statusResponse);
                    return;
                }
            }

            // Reached when neither form yields a status object; the parse error is reported and
            // the method still falls through to SUCCESS below, as it does for an empty body.
            notifyParseError();
        }

        // No ARCH status - proceed anyway
        notifyResult(InflightResult.SUCCESS);
    }

    public final void handleServiceStatus(final ServiceStatusResponse statusResponse)
    {
        // Check the ARCH status if the service is up, else report the result

        InflightResult result;
        // Outcomes: statusCode 200 with serviceStatus true starts the arch check; 200 with false
        // reports FAILURE; 200 with no serviceStatus object reports a parse error and then
        // SUCCESS; any other code reports SUCCESS.
        final boolean success = (statusResponse.statusCode == 200) ? true : false;
        final ServiceStatus serviceStatus = statusResponse.serviceStatus;

        if  (success)
        {
            if  (serviceStatus != null)
            {
                if (serviceStatus.serviceStatus)
                {
                    ConnectionLogger.info(TAG, "Service check successful! Checking Arch");
                    // When an arch API exists, no result is reported here; the chain ends in
                    // notifyArchStatus instead of notifyResult.
                    retryArchCheck();
                    return;
                }
                else
                {
                    ConnectionLogger.info(TAG, String.format("Service check failed because statusCode = %d and serviceStatus = %s", statusResponse.statusCode, serviceStatus.serviceStatus));
                    result = InflightResult.FAILURE;
                }
            }
            else
            {
                notifyParseError();
                result = InflightResult.SUCCESS;
            }
        }
        else
        {
            result = InflightResult.SUCCESS;
        }

        notifyResult(result);
    }

    public final void retryArchCheck()
    {
        if (archCheckApi != null)
        {
            // Trace: at retryCount 0, 1 and 2 a request is sent and the count increments; at 3 the
            // check gives up and reports OLD.
            if (retryCount <= 2)
            {
                retryCount++;

                InflightCallback.fetchAsync(new InflightCallback(GogoInflightService.this), archCheckApi.url, archCheckApi.userAgent, ARCH_STATUS_REQUEST);
            }
            else
            {
                ConnectionLogger.error(TAG, "Max 503 retry attempts exceeded");
                notifyArchStatus(ArchStatus.OLD);
            }
        }
        else
        {
            // Without an arch API the service check alone decides, and SUCCESS is reported.
            notifyResult(InflightResult.SUCCESS);
        }
    }

    /**
     * Parses the response of the ARCH check call.
     */
    public final void parseStatusResponse(final String responseBody)
    {
        boolean newArchStatus = false;
        StatusResponse statusResponse = null;

        // A null body, which the callback passes for non-200 or failed arch requests, skips
        // parsing and ends in OLD.
        if  (!StringUtils.isNullOrEmpty(responseBody))
        {
            try
            {
                statusResponse = new Gson().fromJson(responseBody, StatusResponse.class);
            }
            catch  (final JsonSyntaxException e)
            {
                ConnectionLogger.error(TAG, e.getMessage());
                statusResponse = null;
            }

            if (statusResponse != null && statusResponse.statusMessage != null)
            {
                // NEW needs both the message "success" in any letter case and statusCode 200, e.g.
                // {"statusCode":200,"statusMsg":"Success"}; a 200 with any other message is OLD
                // unless the 503 retry applies.
                if (statusResponse.statusMessage.equalsIgnoreCase("success") && statusResponse.statusCode == 200)
                    newArchStatus = true;
            }
            else
                notifyParseError();

            if  (!newArchStatus)
            {
                // Searches the raw body case-insensitively, so a 503 page is recognised even when
                // the JSON did not parse; the retry can still end in OLD inside retryArchCheck
                // once the request limit is used.
                if  (responseBody.toLowerCase().contains("Error 503".toLowerCase()))
                {
                    ConnectionLogger.error(TAG, "Error 503 found");

                    // An interruption is logged and the retry goes ahead at once.
                    try
                    {
                        ConnectionLogger.info(TAG, "Sleeping for ", SLEEP_BEFORE_RETRY_IN_SECONDS, "s");
                        Thread.sleep(SLEEP_BEFORE_RETRY_IN_SECONDS * 1000);
                    }
                    catch (InterruptedException e)
                    {
                        ConnectionLogger.error(TAG, e.getMessage());
                    }

                    retryArchCheck();
                    // Returning here keeps OLD from also being reported for this reply.
                    return;
                }
            }
        }

        if  (newArchStatus)
            notifyArchStatus(ArchStatus.NEW);
        else
            notifyArchStatus(ArchStatus.OLD);
    }

    @Override
    public void getFlightInformation()
    {
        // Sent with AppConstants.appName as the user agent rather than the API's own; with no
        // flight API nothing is sent and no result is reported.
        if (flightInfoApi != null)
            InflightCallback.fetchAsync(new InflightCallback(GogoInflightService.this), flightInfoApi.url, AppConstants.appName, FLIGHT_INFO_REQUEST);
    }

    /**
     * Parses the flight information response and broadcasts the flight info.
     */
    private void parseFlightInformationResponse(final String responseBody)
    {

        ConnectionLogger.info(TAG, "Flight info received!");
        final FlightEnvelope flightEnvelope;
        try
        {
            // A syntax error is logged and nothing is broadcast; a null Response, flightInfo or
            // envelope level below also broadcasts nothing.
            flightEnvelope = new Gson().fromJson(responseBody, FlightEnvelope.class);
        }
        catch  (final JsonSyntaxException e)
        {
            ConnectionLogger.error(TAG, e.getMessage());
            return;
        }


        if (flightEnvelope != null)
        {
            final FlightResponse flightResponse = flightEnvelope.response;

            if  (flightResponse != null)
            {
                final FlightInfoDetail flightInfoDetail = flightResponse.flightInfo;

                if  (flightInfoDetail != null)
                {
                    final String abpVersion = flightInfoDetail.abpVersion;
                    final String airlineName = flightInfoDetail.airlineName;
                    final String airlineCode = flightInfoDetail.airlineCode;
                    final String airlineCodeIata = flightInfoDetail.airlineCodeIata;
                    final String tailNumber = flightInfoDetail.tailNumber;
                    final String flightNumberInfo = flightInfoDetail.flightNumberInfo;

                    ConnectionLogger.info(1, TAG, "abpVersion:", abpVersion,
                        "airlineName:", airlineName,
                        "airlineCode:", airlineCode,
                        "airlineCodeIata:", airlineCodeIata,
                        "tailNumber:", tailNumber,
                        "flightNumberInfo:", flightNumberInfo);

                    String serviceName = null;
                    // serviceInfo is optional; without it serviceName stays null in the broadcast
                    // FlightInfo.
                    if (flightEnvelope.response.serviceInfo != null)
                    {
                        serviceName = flightResponse.serviceInfo.serviceName;
                        ConnectionLogger.info(TAG, "service:" , serviceName);
                    }

                    FlightInfo flightInfoResponse = new FlightInfo(providerName, airlineName, airlineCode, airlineCodeIata, tailNumber, abpVersion, flightNumberInfo, serviceName);
                    EventCenter.getInstance().broadcast(new FlightInfoAvailableEvent(flightInfoResponse));
                }
            }
        }
    }

    public final void notifyResult(final InflightResult result)
    {
        if  (listener != null)
        {
            final AuthServicePolicy.Api api = GogoInflightService.this.serviceStatusApi;
            // The retry interval is read from the service-status API and falls back to 300 seconds
            // when the API is missing or gives zero or less; -1 is passed through unchanged.
            int retryInterval = api != null ? api.retryInterval : 0;

            if  (retryInterval <= 0)
                retryInterval = 5 * 60;  // default retry in seconds

            listener.onInflightStatus(result, -1, retryInterval);
        }
    }

    private class InflightCallback implements ResponseListener
    {
        /**
         * handleFailure and handleStatus reach the service through this reference and drop the
         * result when it has been cleared.
         */
        public final WeakReference<GogoInflightService> owner;

        public InflightCallback(final GogoInflightService owner)
        {
            this.owner = new WeakReference<GogoInflightService>(owner);
        }

        /**
         * Requests use the socket factory of the network that NetworkTransportHelper reports, so
         * their sockets are bound to that network; with no network, null is passed to the client.
         */
        public static void fetchAsync(final InflightCallback listener, final String url, final String userAgent, final int requestId)
        {
            SocketFactory socketFactory = null;
            final Network network = NetworkTransportHelper.getInstance(listener.getOuter().context).getTransportNetwork();

            if (network != null)
                socketFactory = network.getSocketFactory();

            new OkHttpClientImpl(socketFactory, true, null,
                    true, 60, 60, true, true,
                    false, null).getAsync(requestId, url, userAgent, null, listener);
        }

        @Override
        public void onResponse(HttpResponse2 httpResponse)
        {
            // Routing of successful replies: flight info is parsed directly; for arch and service
            // status only an HTTP 200 body is parsed, and other codes end as OLD and FAILURE
            // respectively.
            if  (httpResponse.isSuccess())
            {
                switch  (httpResponse.requestId)
                {
                    case FLIGHT_INFO_REQUEST:
                        parseFlightInformationResponse(httpResponse.responseBody);
                        break;

                    case ARCH_STATUS_REQUEST:
                        if  (httpResponse.getResponseCode() == 200)
                            handleStatus(httpResponse.responseBody);
                        else
                            handleStatus(null);
                        break;

                    case SERVICE_STATUS_REQUEST:
                        if  (httpResponse.getResponseCode() == 200)
                        {
                            if  (owner.get() != null)
                                owner.get().parseServiceStatusResponse(httpResponse.responseBody);
                        }
                        else
                            handleFailure();

                        break;
                }
            }
            else
            {
                // Failed requests: flight info is only logged, the arch status becomes OLD through
                // handleStatus(null), and the service status becomes FAILURE.
                final Throwable error = httpResponse.throwable;

                if  (error != null)
                    ConnectionLogger.error(TAG, error.getMessage());

                switch  (httpResponse.requestId)
                {
                    case FLIGHT_INFO_REQUEST:
                        ConnectionLogger.error(TAG, "Flight info request failed");
                        break;

                    case ARCH_STATUS_REQUEST:
                        ConnectionLogger.error(TAG, "InflightTest test failed");
                        handleStatus(null);
                        break;

                    case SERVICE_STATUS_REQUEST:
                        ConnectionLogger.error(TAG, "InflightTest test failed");
                        handleFailure();
                        break;
                }
            }
        }

        public final void handleFailure()
        {
            if  (owner.get() != null)
                owner.get().notifyResult(InflightResult.FAILURE);
        }

        public final void handleStatus(final String response)
        {
            if  (owner.get() != null)
                owner.get().parseStatusResponse(response);
        }

        private GogoInflightService getOuter()
        {
            return GogoInflightService.this;
        }
    }

    private static class ServiceStatus implements NonObfuscateable
    {
        /**
         * Gson leaves this false when the key is absent, which handleServiceStatus reports as
         * FAILURE.
         */
        @SerializedName("serviceStatus")
        public boolean serviceStatus;
    }

    /**
     * JSON response of the service status call.
     */
    private static class ServiceStatusResponse implements NonObfuscateable
    {
        /**
         * Stays 0 when the key is missing, which handleServiceStatus treats as a non-200 code and
         * reports SUCCESS.
         */
        @SerializedName("statusCode")
        public int statusCode;
        @SerializedName("serviceStatus")
        public ServiceStatus serviceStatus;
    }

    private static class ServiceStatusEnvelope implements NonObfuscateable
    {
        /**
         * Key of the wrapped form, with a capital R; a bare body leaves this null.
         */
        @SerializedName("Response")
        public ServiceStatusResponse response;
    }

    /**
     * JSON response of the ARCH check call.
     */
    private static class StatusResponse implements NonObfuscateable
    {
        @SerializedName("statusCode")
        public int statusCode;

        /**
         * Mapped from the JSON key statusMsg.
         */
        @SerializedName("statusMsg")
        public String statusMessage;
    }

    /**
     * Represents the flight info.
     */
    private static class FlightInfoDetail implements NonObfuscateable
    {
        @SerializedName("abpVersion")
        public String abpVersion;
        @SerializedName("airlineName")
        public String airlineName;
        @SerializedName("airlineCode")
        public String airlineCode;
        @SerializedName("airlineCodeIata")
        public String airlineCodeIata;
        @SerializedName("tailNumber")
        public String tailNumber;
        @SerializedName("flightNumberInfo")
        public String flightNumberInfo;
    }

    private static class FlightResponse implements NonObfuscateable
    {
        @SerializedName("flightInfo")
        public FlightInfoDetail flightInfo;

        @SerializedName("serviceInfo")
        public ServiceInfo2 serviceInfo;
    }

    private static class FlightEnvelope implements NonObfuscateable
    {
        /**
         * Uses the same "Response" key as the service status envelope.
         */
        @SerializedName("Response")
        public FlightResponse response;
    }

    private static class ServiceInfo2 implements NonObfuscateable
    {
        /**
         * Mapped from the JSON key service.
         */
        @SerializedName("service")
        public String serviceName;
    }
}
