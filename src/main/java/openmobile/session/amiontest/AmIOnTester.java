/*
 * Checks connectivity by sending an asynchronous HTTP GET to a configured AmIOn URL and
 * classifying the reply as CONNECTED, WALLED_GARDEN or DISCONNECTED. testConnection picks the URL
 * and startTest chooses the transport network's socket factory. A fresh AmIOnResponseHandler then
 * sends the request, and its onResponse writes lastResult and reports it with the request id to
 * the TestCallback listener. A non-UNKNOWN testModeResult replaces the computed result on every
 * response. lastResult is shared by all handlers, so it holds whichever response arrived last.
 */
package openmobile.session.amiontest;

import android.content.Context;
import android.net.Network;

import app.config.Config;
import app.connection.NetworkTransportHelper;
import logging.connection.ConnectionLogger;
import app.net.http.HttpResponse2;
import app.net.http.OkHttpClientImpl;
import app.net.http.ResponseListener;
import app.sqm2.ClientUtil;
import app.device.state.AmIOnEntry;
import app.device.state.AppConstants;

import java.util.ArrayList;

import javax.net.SocketFactory;

public class AmIOnTester
{
    public enum AmIOnStatus
    {
        UNKNOWN, CONNECTED, DISCONNECTED, WALLED_GARDEN;
    }

    public AmIOnStatus lastResult = AmIOnStatus.UNKNOWN;
    public AmIOnEntry currentEntry;
    /**
     * Advances by one per test and picks entries round-robin. With three entries, calls 1 to 4 use
     * entries 0, 1, 2, 0.
     */
    public int nextIndex = 0;
    public boolean useAmionList;
    /**
     * When not UNKNOWN, this value replaces the computed result on both the success and failure
     * paths.
     */
    public AmIOnStatus testModeResult = AmIOnStatus.UNKNOWN;

    public TestCallback listener;

    public interface TestCallback
    {
        void onTestAmIOnCallback(AmIOnStatus result, int requestId);
    }

    public AmIOnTester()
    {
        // Only the constructor sets this to true; once testConnection finds an empty list it stays
        // false for this tester.
        useAmionList = true;
    }

    private class AmIOnResponseHandler implements ResponseListener
    {
        /**
         * Captured when the handler is created in startTest, so a later test that moves
         * currentEntry does not change the prefix this response is checked against.
         */
        private final AmIOnEntry entry = currentEntry;

        public final void notifyListener(int requestId)
        {
            // With no listener the result is only kept in lastResult.
            if (listener != null)
            {
                listener.onTestAmIOnCallback(lastResult, requestId);
            }
        }

        @Override
        public void onResponse(HttpResponse2 httpResponse)
        {
            if (httpResponse.isSuccess())
            {
                int requestId = httpResponse.requestId;
                int code = httpResponse.getResponseCode();
                String body = httpResponse.responseBody;
                if (testModeResult != AmIOnStatus.UNKNOWN)
                {
                    ConnectionLogger.warn("SMC.TestAmIOn",
                            "TEST_MODE: override with " + testModeResult);
                    lastResult = testModeResult;
                } else if (code != 200)
                {
                    // Any positive non-200 status, such as a 302 redirect, counts as a walled
                    // garden. A code of zero or below counts as disconnected.
                    if (code > 0)
                    {
                        lastResult = AmIOnStatus.WALLED_GARDEN;
                    } else
                    {
                        lastResult = AmIOnStatus.DISCONNECTED;
                    }
                } else
                {
                    // Use the response prefix of the current AmIOn entry, else the default one.
                    String responsePrefix;
                    if (useAmionList)
                    {
                        // This is the entry that was current when this request was sent.
                        responsePrefix = entry.expectedResponse;
                    } else
                    {
                        responsePrefix = ClientUtil.getResponseSubString();
                    }
                    // Now do the comparison
                    if (body != null && body.contains(responsePrefix))
                    {
                        lastResult = AmIOnStatus.CONNECTED;
                    } else
                    {
                        lastResult = AmIOnStatus.WALLED_GARDEN;
                    }
                }
                notifyListener(requestId);
            } else
            {
                // Failed to connect at HTTP level, so DISCONNECT
                if (testModeResult != AmIOnStatus.UNKNOWN)
                {
                    ConnectionLogger.warn("SMC.TestAmIOn",
                            "TEST_MODE: override with " + testModeResult);
                    lastResult = testModeResult;
                } else
                {
                    lastResult = AmIOnStatus.DISCONNECTED;
                }
                notifyListener(httpResponse.requestId);
            }
        }

        public final void sendRequest(int requestId, String baseUrl, String appName,
                SocketFactory socketFactory, int timeout, boolean canRetry)
        {
            // A new client is built for each request using the given socket factory. The single
            // timeout value is passed into two timeout positions.
            OkHttpClientImpl httpClient = new OkHttpClientImpl(
                    socketFactory,
                    canRetry, null, false, timeout, timeout, true, true, false, null);
            // The response is delivered asynchronously to this handler's onResponse with the same
            // request id.
            httpClient.getAsync(requestId, baseUrl, null, null, this);
        }
    }

    /**
     * Initiates a test to determine if connected or in walled garden
     *
     * @param context
     * @param requestId
     * @param readTimeoutMs network socket read timeout for amion test request
     */
    public void testConnection(Context context, int requestId, int readTimeoutMs, boolean canRetry)
    {
        String baseAmIOnUrl = null;
        long currentTimeStamp = System.currentTimeMillis();
        ArrayList<AmIOnEntry> entries = Config.getInstance(context).getAmIOnList();
        // An empty list switches the tester to the single configured URL and to the default
        // response text from ClientUtil.
        if (entries.size() > 0)
        {
            currentEntry = entries.get(nextIndex++ % entries.size());
            baseAmIOnUrl = currentEntry.url;
        } else
        {
            useAmionList = false;
            baseAmIOnUrl = Config.getInstance(context).getAmIOnUrl();
        }
        startTest(context, baseAmIOnUrl, AppConstants.appName, requestId,
                readTimeoutMs, canRetry);
    }

    /**
     * Calls testConnection with {@code canRetry == false}.
     */
    public void testConnection(Context context, int requestId, int readTimeout)
    {
        testConnection(context, requestId, readTimeout, false);
    }

    public final void startTest(Context context, String baseAmIOnUrl,
                           String appName, int requestId,
                           int readTimeoutMs, boolean canRetry)
    {
        Network targetNetwork = NetworkTransportHelper.getInstance(context).
                                                       getTransportNetwork();
        // With no transport network the socket factory is null, and the request is built with a
        // null factory.
        SocketFactory socketFactory = (targetNetwork == null) ? null :
                                          targetNetwork.getSocketFactory();
        new AmIOnResponseHandler().sendRequest(requestId, baseAmIOnUrl,
                                               appName, socketFactory,
                                               readTimeoutMs, canRetry);
    }
}
