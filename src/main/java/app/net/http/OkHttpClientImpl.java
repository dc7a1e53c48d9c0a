/*
 * Wraps an OkHttp client for GET and POST calls. Each request method first runs prepareRequest to
 * set the URL, an optional integer tag and the headers, then either enqueues the call with a
 * ResponseCallback or executes it on the calling thread. Both paths rebuild client from the shared
 * clientBuilder and may evict pooled connections. They then turn the outcome into an HttpResponse2
 * through buildResponse, which copies the status, headers, body text and any exception message,
 * and reads the tag back as requestId. Async results go to the listener that was stored when the
 * request was enqueued; sync results are returned directly.
 */
package app.net.http;

import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpClientImpl implements ResultMarker {

    /**
     * Set by each async call before preparing the request, notified by prepareRequest when setup
     * fails, and copied into each ResponseCallback when a request is enqueued.
     */
    public ResponseListener listener;
    /**
     * When true, every enqueue or execute closes idle connections in the freshly built client's
     * pool before the request is sent.
     */
    public final boolean evictPool;
    /**
     * Rebuilt from clientBuilder on every request, so it stays null until the first enqueue or
     * execute; evictConnections is only called after it has been assigned.
     */
    public OkHttpClient client;
    /**
     * Configured once in the constructor with the socket factory, TLS setup, timeouts and redirect
     * policy, so every rebuilt client shares that configuration.
     */
    public final OkHttpClient.Builder clientBuilder;
    public final boolean logRequests;
    public final boolean logResponses;

    /**
     * Bridges OkHttp's Callback to ResponseListener, so failures and responses both arrive as an
     * HttpResponse2.
     */
    private static class ResponseCallback implements Callback {

        public OkHttpClientImpl owner;
        private final ResponseListener listener;

        public ResponseCallback(OkHttpClientImpl clientImpl) {
            this.owner = clientImpl;
            // The listener is captured here, so a later async call that replaces owner.listener
            // does not redirect the result of this call.
            this.listener = clientImpl != null ? clientImpl.listener : null;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (owner != null && listener != null) {

                // A failure carries no Response, so the result holds only the URL, the request id
                // and the exception message.
                HttpResponse2 response = owner.buildResponse(call.request().url().toString(), call, null, e);
                listener.onResponse(response);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {

            if (owner != null && listener != null) {

                // Every HTTP status, including 4xx and 5xx, arrives here; buildResponse records
                // the code and reads the body.
                HttpResponse2 res = owner.buildResponse(call.request().url().toString(), call, response, null);
                listener.onResponse(res);
            }
        }
    }

    /**
     * Holds the defaults (20 second timeouts, redirects off, logging on), which callers may change
     * before creating a client.
     */
    public static class ClientBuilder {
        public String[] tlsProtocols;
        public boolean followRedirects = false;
        public boolean logRequests = true;
        public boolean logResponses = true;
        // timeouts in seconds
        public int connectTimeout = 20;
        /**
         * For example, keeping both values at 20 gives a call up to 20 seconds to connect and up
         * to 20 seconds between reads.
         */
        public int readTimeout = 20;
        /**
         * When null, the client keeps the socket factory it inherits from the holder's client.
         */
        public SocketFactory socketFactory = null;

        public boolean evictPool;

        /**
         * <p>Builds an instance of {@link OkHttpClientImpl} that uses its own TLS socket factory with the configured
         * protocols, validating certificates against the platform's default trust store.</p>
         *
         * @return Instance of OkHttpClientImpl with its own TLS socket factory
         */
        public OkHttpClientImpl createUnsafeIpassHttpClient() {
            // Passes false for useDefaultClient, so the constructor installs its own TLS socket
            // factory, and passes null for the marker.
            return new OkHttpClientImpl(socketFactory, followRedirects, tlsProtocols, false, connectTimeout, readTimeout, logRequests, logResponses, evictPool, null);
        }
    }

    /**
     * Construct an instance of {@link OkHttpClientImpl} that uses the shared {@link OkHttpClientHolder#getInstance()} for
     * making connections
     */
    public OkHttpClientImpl(SocketFactory socketFactory, boolean followRedirects, String[] tlsProtocols, boolean useDefaultClient, int connectTimeout,
                         int readTimeout, boolean logRequests, boolean logResponses, boolean evictPool, Marker2 marker) {

        this.logRequests = logRequests;
        this.logResponses = logResponses;
        this.evictPool = evictPool;

        // True keeps the holder's TLS setup and only swaps the socket factory; false also installs
        // a TLS socket factory built with the given protocols.
        if (useDefaultClient) {
            clientBuilder = OkHttpClientHolder.getInstance().client.newBuilder();
            if(socketFactory != null) {
                clientBuilder.socketFactory(socketFactory);
            }
        } else {

            OkHttpClientHolder okHttpUtil = OkHttpClientHolder.getInstance();
            clientBuilder = okHttpUtil.client.newBuilder();
            if(socketFactory != null) {
                clientBuilder.socketFactory(socketFactory);
            }
            try {
                // Throws GeneralSecurityException when no X509 trust manager exists, and the outer
                // catch rethrows it as a RuntimeException.
                final TrustManager[] trustAll = new TrustManager[]{ platformTrustManager() };

                // Install the platform trust manager
                final SSLContext sslContext = null;
                OkHttpClientHolder.TlsSocketFactory tlsSocketFactory = null;
                try {
                    // If the TLS factory cannot be created, the error is only logged and the
                    // builder keeps the SSL socket factory it inherited from the holder's client.
                    tlsSocketFactory = new OkHttpClientHolder.TlsSocketFactory("SMC.OkHttpUtil", trustAll, tlsProtocols);
                } catch (Exception e) {
                    Logger2.error("SMC.OkHttpUtil", "Cannot create TLSSocketFactory : ", e.getMessage());
                }

                // OkHttp needs the trust manager passed along with the factory; the cast holds
                // because platformTrustManager returns an X509TrustManager.
                if (tlsSocketFactory != null) clientBuilder.sslSocketFactory(tlsSocketFactory, (X509TrustManager)trustAll[0]);
                // Host names are checked with the JDK's default HttpsURLConnection verifier.
                clientBuilder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        // Assign connection timeouts
        clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .followRedirects(followRedirects);
    }

    /**
     * Initialising the default TrustManagerFactory with a null KeyStore loads the platform's
     * default trusted roots. The first X509TrustManager found is returned, and a KeyStoreException
     * is thrown when there is none.
     */
    static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * Perform a GET request on the given URL asynchronously
     *
     * @param url       - URL to perform a GET request on
     * @param userAgent - The user agent to be used for this request
     * @param callback  - Callback with the result of the asynchronous GET request
     */

    public void getAsync(final int requestId, final String url, final String userAgent, final  HeaderMap headerMap, final ResponseListener callback) {

        // Without a callback the request is never sent, because the result would have nowhere to
        // go.
        if (callback == null) {
            Logger2.error("SMC.iPassHttpClient", "Callback cannot be null for async requests");
            return;
        }

        // Stored before prepareRequest so that a setup failure is also reported to this callback.
        listener = callback;
        Request.Builder reqBuilder = new Request.Builder();
        RequestSetup setupResp = prepareRequest(requestId, url, userAgent, headerMap, reqBuilder);
        boolean success = setupResp.prepared;

        if (success) {
            reqBuilder.get();
            try {
                Request req = reqBuilder.build();
                // Returns at once; the result arrives later on an OkHttp dispatcher thread through
                // ResponseCallback.
                enqueueRequest(req);
            } catch (Exception ex) {
                Logger2.error("SMC.iPassHttpClient", ex.getMessage());
            }
        }
    }

    /**
     * Perform a GET request on the given URL asynchronously
     *
     * @param url       - URL to perform a GET request on
     * @param userAgent - The user agent to be used for this request
     * @param callback  - Callback with the result of the asynchronous GET request
     */
    public void getAsync(final String url, final String userAgent, final  HeaderMap headerMap, final ResponseListener callback) {
	    // A requestId of -1 attaches no tag, and buildResponse then reports a requestId of -1.
	    getAsync(-1, url, userAgent, headerMap, callback);
    }


    public  void  postAsync(final int requestId, final String url, final String data, final String contentType, final String userAgent, final HeaderMap headerMap,  final ResponseListener callback) {

        if (callback == null) {
            Logger2.error("SMC.iPassHttpClient", "Callback cannot be null for async requests");
            return;
        }

        listener = callback;
        Request.Builder reqBuilder = new Request.Builder();
        RequestSetup setupResp = prepareRequest(requestId, url, userAgent, headerMap, reqBuilder);
        boolean success = setupResp.prepared;

        if (success) {
            // MediaType.parse returns null for a malformed content type, and OkHttp then sends the
            // body without one.
            reqBuilder.post(RequestBody.create(MediaType.parse(contentType), data));
            try {
                Request req = reqBuilder.build();
                enqueueRequest(req);
            } catch (Exception ex) {
                Logger2.error("SMC.iPassHttpClient", ex.getMessage());
            }
        }

    }

    /**
     * Perform a POST request with the given body on the given URL synchronously
     *
     * @param url       - URL to perform a POST request on
     * @param data      - The body of POST request
     * @param userAgent - The user agent to be used for this request
     */
    public HttpResponse2 postSync(final int requestId, final String url, final String data, final String contentType, final String userAgent, final HeaderMap headerMap) {

        Request.Builder reqBuilder = new Request.Builder();
        RequestSetup setupResp = prepareRequest(requestId, url, userAgent, headerMap, reqBuilder);
        HttpResponse2 httpResponse = setupResp.response;
        boolean success = setupResp.prepared;

        if (success) {
            reqBuilder.post(RequestBody.create(MediaType.parse(contentType), data));
            try {
                Request req = reqBuilder.build();
                // Blocks the calling thread until a response or failure arrives; executeRequest
                // handles IOException itself, so this catch only sees other runtime failures.
                return executeRequest(req);
            } catch (Exception ex) {
                Logger2.error("SMC.iPassHttpClient", ex.getMessage());
                httpResponse = new HttpResponse2(url);
                Throwable exception = new Throwable(ex.getMessage());
                httpResponse.setThrowable(exception);
                return httpResponse;
            }
        }

        // Reached only when prepareRequest failed, so this is the HttpResponse2 that carries the
        // setup exception.
        return setupResp.response;
    }

    /**
     * OkHttp throws IllegalArgumentException for a malformed URL or an invalid header name or
     * value, and the catch turns this into a failed HttpResponse2 instead of letting it propagate.
     * On success the result has prepared true and a null response; on failure it has prepared
     * false and that failed response.
     */
    public final RequestSetup prepareRequest(final int requestId, final String url, final String userAgent, final HeaderMap headerMap, Request.Builder reqBuilder) {

        boolean success = false;
        HttpResponse2 httpResponse = null;
        try {
            reqBuilder.url(url);
            if (requestId != -1) {
                // The int is boxed to Integer, the type buildResponse checks for; for example,
                // requestId 7 comes back as requestId 7 on the response.
                reqBuilder.tag(requestId);
            }
            Headers.Builder headerBuilder = new Headers.Builder();
            if (!StringUtils.isNullOrEmpty(userAgent)) {
                // A null or empty user agent adds no header, so OkHttp's default User-Agent
                // applies.
                headerBuilder.add("User-Agent", userAgent);
            }

            if(headerMap != null) {
                Map<String, List<String>> headers = headerMap.getHeaders();
                // Each value of a multi-valued header becomes its own header line; for example,
                // {"Accept": ["a", "b"]} adds two Accept headers.
                for(Map.Entry<String, List<String>> header : headers.entrySet()) {
                    for(String value : header.getValue()) {
                        headerBuilder.add(header.getKey(), value);
                    }
                }
            }
            Headers headers = headerBuilder.build();
            // headers() replaces any headers already on the builder, so all headers must be
            // gathered before this call.
            reqBuilder.headers(headers);
            success = true;
        } catch (IllegalArgumentException e) {
            httpResponse = new HttpResponse2(url);
            Throwable exception = new Throwable(e.getMessage());
            httpResponse.setThrowable(exception);
            // Async callers learn of the failure synchronously, before getAsync or postAsync
            // returns, and no request is sent.
            if (listener != null) {
                listener.onResponse(httpResponse);
            }
            Logger2.error("SMC.iPassHttpClient", e.getMessage());
        }
        return new RequestSetup(reqBuilder, httpResponse, success);

    }
    
    public final HttpResponse2 buildResponse(String urlString, Call call, Response response, Exception e) {

        HttpResponse2 httpResponse = new HttpResponse2(urlString);
        
        Object tag = call.request().tag();
        // A tag that is absent or not an Integer maps to -1.
        int requestId = tag != null && tag instanceof Integer ? (int) tag : -1;
        
        httpResponse.requestId = requestId;

        if (response != null) {
            httpResponse.setResponseCode(response.code());
            Headers headers = response.headers();
            if (headers != null) {
                Map<String, List<String>> headerMap = headers.toMultimap();
                httpResponse.setHeaderFields(headerMap);
            }
            ResponseBody body = response.body();
            String responseBody = null;
            if (body != null) {
                try {
                    // string() reads the whole body into memory and closes it. A read failure is
                    // logged and leaves the body null, while the status code and headers stay set.
                    responseBody = body.string();
                } catch (IOException ex) {
                    Logger2.error("SMC.iPassHttpClient", ex.getMessage());
                }
            }
            httpResponse.setResponseBody(responseBody);
        }

        // Only the message is kept; the exception's type and stack trace are not carried into the
        // response.
        if (e != null) {
            Throwable throwable = new Throwable(e.getMessage());
            httpResponse.setThrowable(throwable);
        }

        boolean success = httpResponse.isSuccess();
        Logger2.info("SMC.iPassHttpClient", String.format("%s received response for %s", success ? "Successful" : "Failure", httpResponse.url));
        if (logResponses) {
            Logger2.info("SMC.iPassHttpClient", String.format("Response : %s", httpResponse));
        }

        return httpResponse;

    }

    public final void  evictConnections() {
        ConnectionPool pool = null;
        try {
            // Clients built with newBuilder share their source client's connection pool, so this
            // also closes idle connections of the holder's client.
            pool = client.connectionPool();

            if (pool != null) {
                Logger2.info("SMC.iPassHttpClient", "connection count:", pool.connectionCount());
                pool.evictAll();
                Logger2.info("SMC.iPassHttpClient", "after evict, connection count:", pool.connectionCount());
            }
        } catch (Exception e) {
            Logger2.error("SMC.iPassHttpClient", "Exception:", e.getMessage());
        }
    }

    public final void enqueueRequest(Request request) {
        logRequest(request);
        // A fresh client is built from the same builder for every request; whatever the builder
        // shares, such as the pool, carries over.
        client = clientBuilder.build();
        if (evictPool) evictConnections();
        client.newCall(request).enqueue(new ResponseCallback(this));
    }

    public final HttpResponse2 executeRequest(Request req) {

        Call call = null;
        Response response = null;
        IOException ex = null;
        client = clientBuilder.build();
        if (evictPool) evictConnections();

        try {
            logRequest(req);
            call = client.newCall(req);
            response = call.execute();
        } catch (IOException e) {
            Logger2.error("SMC.iPassHttpClient", e.getMessage());
            ex = e;
        }
        // On IOException the response stays null, so the result holds only the URL, the request id
        // derived from the tag, and the exception message.
        return buildResponse(req.url().toString(), call, response, ex);

    }

    public final void logRequest(Request req) {
        if (logRequests) {
            Logger2.info("SMC.iPassHttpClient", String.format("Request : %s", req.toString()));
        }
    }

    /**
     * Holds prepareRequest's outcome; response is non-null only when prepared is false.
     */
    private static class RequestSetup {
        public RequestSetup(Request.Builder requestBuilder, HttpResponse2 response, boolean prepared) {
            this.response = response;
            this.prepared = prepared;
        }

        public HttpResponse2 response;
        public boolean prepared;
    }

}
