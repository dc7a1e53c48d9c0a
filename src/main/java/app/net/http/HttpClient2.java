/*
 * Sends GET and POST requests over HttpURLConnection and reports progress to an Android Handler. A
 * RequestTask, an inner class bound to one client, builds the URL or body from its
 * ConnectionOptions, copies its HeaderMap onto the connection, reads status, headers and body into
 * an HttpResponse2, and retries some I/O failures by calling execute again. Each task reads the
 * client's shared Config, requestCounter and redirect setting, and posts numbered messages to its
 * HttpResponseHandler. GET requests can go through the static redirect follower, which swaps in
 * the final hop's connection before the response is read.
 */
package app.net.http;

import android.os.Handler;
import android.os.Message;

import app.device.state.Logger2;
import app.http.SslHelper;
import app.http.UrlEncoder;
import app.util.AppHelpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;

public class HttpClient2 extends RequestBase {
    public static final String TAG = AppHelpers.wrapStringBuilder("OM. ").append(HttpClient2.class.getSimpleName()).toString();
    /**
     * Request ids mapped to weakly held handlers; HttpResponseHandler removes an id's entry when
     * it gets a success, error or finished message carrying that id.
     */
    public ConcurrentHashMap<Integer, WeakReference<Handler>> handlers = new ConcurrentHashMap<>();

    /**
     * Settings that every RequestTask of this client reads while it runs; the timeouts are
     * milliseconds, as HttpURLConnection takes them.
     */
    public class Config {
        public int readTimeout;
        public int connectTimeout;
        public int maxRetries;
        public String charset;
        public boolean followRedirects;

        public Config() {
            this.readTimeout = 10000;
            this.connectTimeout = 15000;
            // Counts retries after the first attempt, so an I/O failure other than a reset allows
            // up to three attempts in total.
            this.maxRetries = 2;
            // Sent in Accept-Charset and in the form Content-Type of POST requests; response
            // bodies are not decoded with it.
            this.charset = "UTF-8";
            // Only decides whether extractHeaders fills response.apacheHeaders; whether execute
            // follows redirects is chosen by the separate redirecting setting.
            this.followRedirects = false;
        }
    }

    /**
     * One request: method, URL, outgoing headers, parameters and the handler to notify. The
     * cancelled flag is polled between steps and inside the copy and read loops, and retryCount
     * drives the retry rule in execute.
     */
    public class RequestTask {
        public boolean cancelled;
        public int retryCount;
        public final Method method;
        public HttpResponse2 response;
        public String url;
        public final ConnectionOptions params;
        public HttpResponseHandler handler;
        public final HeaderMap request;

        public RequestTask(Method method, String url, HeaderMap request,
                           ConnectionOptions params, HttpResponseHandler responseHandler) {
            this.cancelled = false;
            this.retryCount = 0;
            this.method = method;
            this.url = url;
            this.request = request;
            this.params = params;
            this.response = null;
            this.handler = responseHandler;
        }

        /**
         * Runs the request on the calling thread and returns the response field, which each call,
         * including a retry, replaces with a fresh HttpResponse2.
         */
        public final HttpResponse2 execute() {
            InputStream is = null;
            // The id recorded is the client's current requestCounter; execute does not advance it.
            this.response = new HttpResponse2(requestCounter, this.method, this.url);
            HttpURLConnection urlConnection = null;
            try {
                String requestUrl = this.url;
                // GET carries the parameters in the query string, appending whatever
                // getParamString returns after a '?'; with no URL parameters the URL is used as
                // given.
                if (this.method == Method.GET) {
                    if (!this.params.urlParams.isEmpty()) {
                        requestUrl = this.url + "?" + this.params.getParamString();
                    }
                }
                // POST headers are added on the first attempt only, since a retry reuses the same
                // request map.
                if (this.method == Method.POST && retryCount == 0) {
                    this.request.addHeader("Accept-Charset", config.charset);
                    if (this.params.hasMultipartParams()) {
                        MultipartContent multipart = params.getMultipart();
                        this.request.addHeader("Content-Type", multipart.getContentType());
                    } else {
                        this.request.addHeader("Content-Type",
                                "application/x-www-form-urlencoded;charset=" + config.charset);
                    }
                }

                // A task cancelled before connecting posts finished and returns the still-empty
                // response.
                if (cancelled) {
                    notifyFinished();
                    return this.response;
                }

                String newUrl = null;
                // The URI parse only tests whether the trimmed URL is valid; on a syntax error the
                // URL is run through UrlEncoder and the encoded form is opened instead.
                try {
                    newUrl = requestUrl.trim();
                    Logger2.i(TAG, new Object[]{"requestUrl:" + newUrl});
                    URI uri = new URI(newUrl);

                } catch (URISyntaxException e) {
                    Logger2.i(TAG, new Object[]{"requestUrl:" + e.getMessage()});
                    newUrl = new UrlEncoder().encodeUrl(newUrl);
                    Logger2.i(TAG, new Object[]{"encoded requestUrl:" + newUrl});
                }

                URL url = new URL(newUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                httpClient = new SslHelper();
                this.notifyStart();
                // POST enables output for the body and turns off caches; GET keeps the connection
                // defaults.
                if (this.method == Method.GET) {
                    urlConnection.setRequestMethod("GET");
                } else if (this.method == Method.POST) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                }


                urlConnection.setAllowUserInteraction(false);
                urlConnection.setReadTimeout(config.readTimeout);
                urlConnection.setConnectTimeout(config.connectTimeout);

                // Each value of a multi-valued header is added as its own request property, so
                // none replaces another.
                for (Map.Entry<String, List<String>> entry : this.request.getHeaders().entrySet()) {
                    for (String value : entry.getValue()) {
                        urlConnection.addRequestProperty(entry.getKey(), value);
                    }
                }

                if (cancelled) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ignored) {
                    }
                    notifyFinished();
                    return response;
                }
                // HttpURLConnection only allows reading request properties before it connects,
                // which is why they are taken here, before the body is written or connect is
                // called.
                Map req_properties = urlConnection.getRequestProperties();
                this.response.setTrailerFields(req_properties);
                // Writing to getOutputStream sends the request, so POST needs no explicit connect;
                // copyStream also closes both streams.
                if (this.method == Method.POST) {
                    if (this.params.hasMultipartParams()) {
                        is = this.params.getMultipart().getContent();
                    } else {
                        is = new ByteArrayInputStream(this.params.getParamString().getBytes());
                    }
                    copyStream(urlConnection.getOutputStream(), is);
                } else {
                    // With redirecting set, GET follows the redirects through the helper, and status,
                    // headers and body all come from the last hop's connection.
                    if (redirecting) {
                        urlConnection = (HttpURLConnection) connectFollowingRedirects(urlConnection);
                    } else {
                        urlConnection.connect();
                    }
                }

                // Response metadata is read only if no cancel arrived while the request was being
                // sent.
                if (!cancelled) {
                    response.setResponseStream(is);
                    String contentEncoding = urlConnection.getContentEncoding();
                    response.setEncoding(contentEncoding);
                    int contentLength = urlConnection.getContentLength();
                    response.setRetryCount(retryCount);
                    String encoding = urlConnection.getContentType();
                    response.setContentType(encoding);

                    long expiredTime = urlConnection.getExpiration();
                    response.setReceivedBytes(expiredTime);
                    response.setContentLength(contentLength);
                    Map<String, List<String>> redirectHeaders = urlConnection.getHeaderFields();
                    response.setHeaderFields(redirectHeaders);

                    if (config.followRedirects) {
                        extractHeaders(urlConnection, redirectHeaders);
                    }

                    long fileSize = urlConnection.getIfModifiedSince();
                    response.setTotalBytes(fileSize);
                    long lastModified = urlConnection.getLastModified();
                    response.setElapsedMillis(lastModified);

                    // getResponseCode returns -1 when the reply is not valid HTTP, which the check
                    // below routes to the error branch.
                    int respCode = urlConnection.getResponseCode();
                    response.setResponseCode(respCode);
                    String respMsg = urlConnection.getResponseMessage();
                    response.setResponseMessage(respMsg);

                    String responseString = null;
                    // Codes 0 to 399 read the normal body; 400 and above, and -1, read the error
                    // stream and attach an exception carrying the status message, e.g. a 404
                    // stores the error body plus an exception whose message is the server's reason
                    // phrase.
                    if (respCode >= 0
                            && respCode < 400) {
                        InputStream inputStream = urlConnection.getInputStream();
                        responseString = this.readToString(inputStream);
                        response.setResponseBody(responseString);
                    } else {
                        InputStream inputStream = urlConnection.getErrorStream();
                        responseString = this.readToString(inputStream);
                        response.setResponseBody(responseString);
                        Exception e = new Exception(response.getResponseMessage());
                        response.setThrowable(e);
                    }
                } else {
                    // Cancelled while the request was being sent
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        Logger2.e(TAG, "Exception:", e.getMessage());
                    }
                    notifyFinished();
                }
            } catch (IOException e) {
                Logger2.e(TAG, "IOException in SendRequest: " + e.getMessage()
                        + "\n" + Logger2.getStackTraceString(e));
                Logger2.e(TAG, e.getCause());
                // A reset connection is reported as an error and is not retried.
                if (e.getMessage() != null &&
                        (e.getMessage().contains("The connection was reset") || e.getMessage().contains("Connection reset by peer"))) {
                    response.setResponseBody(e.getMessage());
                    response.setThrowable(e);
                    notifyError();
                } else {
                    // Other I/O failures retry by running execute again on this task: with
                    // maxRetries 2, failures at retryCount 0 and 1 retry and the failure at
                    // retryCount 2 is reported as an error. The nested call's response replaces
                    // this one, and each call's finally block disconnects its own connection.
                    if (retryCount < config.maxRetries) {
                        retryCount++;
                        notifyRetry();
                        execute();
                    } else {
                        String msg = e.getMessage();
                        response.setResponseBody(msg);
                        response.setThrowable(e);
                        notifyError();
                    }
                }
            } catch (Exception e) {
                // Any other exception, runtime ones included, is reported as an error without a
                // retry.
                Logger2.e(TAG, e.getMessage());
                String msg = e.getMessage();
                response.setResponseBody(msg);
                response.setThrowable(e);
                notifyError();
            } finally {
                // Disconnects whichever connection is current, which after redirects is the last
                // hop's.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return this.response;
        }

        /**
         * Reads the stream into memory in 8 KiB chunks and decodes the bytes with the platform
         * default charset. A cancel stops the loop and returns what was read so far; after the
         * loop both streams are closed, with close failures only logged.
         */
        public final String readToString(InputStream inputStream)
                throws IOException {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // The buffer starts at 50 bytes and grows as chunks are appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            byte[] buffer = new byte[8192];
            while (!cancelled) {
                if ((current = bis.read(buffer)) == -1) {
                    break;
                }
                baf.append(buffer, 0, current);
            }
            try {
                bis.close();
            } catch (IOException e) {
                Logger2.e(TAG, "IOException: ", e.getMessage());
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger2.e(TAG, "IOException: ", e.getMessage());
            }
            return new String(baf.toByteArray());
        }

        /**
         * Copies the request body in 8 KiB chunks. A cancel stops the copy without flushing,
         * leaving a partial body; the output stream, the buffered wrapper and the source are then
         * closed in that order, each close failure only logged.
         */
        public final void copyStream(OutputStream os, InputStream is)
                throws IOException {
            BufferedInputStream bis = new BufferedInputStream(is);
            int current = 0;
            byte[] buffer = new byte[8192];
            while (!cancelled) {
                if ((current = bis.read(buffer)) == -1) {
                    break;
                }
                os.write(buffer, 0, current);
            }
            if (!cancelled) {
                os.flush();
            }
            try {
                os.close();
            } catch (IOException e) {
                Logger2.e(TAG, "IOException: ", e.getMessage());
            }
            try {
                bis.close();
            } catch (IOException e) {
                Logger2.e(TAG, "IOException: ", e.getMessage());
            }
            try {
                is.close();
            } catch (IOException e) {
                Logger2.e(TAG, "IOException: ", e.getMessage());
            }
        }

        /**
         * Builds one BasicHeader per named field, using getHeaderField, which returns the last
         * value of a repeated field. The array is sized by the key count, so the null key
         * HttpURLConnection uses for the status line leaves a slot unfilled at the end, e.g. keys
         * null, Date and Server give a length-3 array filled at indexes 0 and 1.
         */
        public final void extractHeaders(HttpURLConnection connection, Map<String, List<String>> headerFields) {
            BasicHeader[] headers = null;
            Set<String> keys = headerFields.keySet();
            if (keys != null && keys.size() > 0) {
                headers = new BasicHeader[keys.size()];
                int i = 0;
                for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                    String headerName = it.next();
                    if (headerName != null) {
                        String headerValue = connection.getHeaderField(headerName);
                        headers[i++] = new BasicHeader(headerName, headerValue);
                    }
                }
            }
            // With no keys the response's existing apacheHeaders are left as they are.
            if (headers != null) {
                response.apacheHeaders = headers;
            }
        }


        /**
         * Posts the code with arg1 set to the client's requestCounter at send time and obj to this
         * task's current response; with no handler nothing is sent. Codes are 1 success, 2 error,
         * 3 finished, 4 retry and 5 start, matching the switch in HttpResponseHandler.
         */
        public final void notifyHandler(int message) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = message;
                msg.arg1 = requestCounter;
                msg.obj = response;
                handler.sendMessage(msg);
            }
        }

        public final void notifySuccess() {
            notifyHandler(1);
        }

        public final void notifyError() {
            notifyHandler(2);
        }

        public final void notifyFinished() {
            notifyHandler(3);
        }

        public final void notifyRetry() {
            notifyHandler(4);
        }

        public final void notifyStart() {
            notifyHandler(5);
        }
    }

    public enum Method {
        GET,
        POST;

        private Method() {
        }
    }
    /**
     * Shared by every RequestTask of this client, so a change affects any request that has not yet
     * read the value.
     */
    public final Config config = new Config();
    public SslHelper httpClient;
    /**
     * Starts at 0; nextRequestId hands out the current value and then advances it.
     */
    public int requestCounter = 0;

    /**
     * Follows at most 5 redirects for codes 300 to 307, except 304 and 306, and returns the last
     * hop's connection, its input stream opened. A missing Location, a non-http(s) target or a
     * sixth redirect throws SecurityException.
     */
    public static URLConnection connectFollowingRedirects(URLConnection connection) throws IOException {
        // The redirect count is declared in the loop header so it survives each continue.
        for (int redirects = 0; ; ) {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                // Redirects are handled by this loop rather than by the platform, so each hop can
                // be checked.
                httpConnection.setInstanceFollowRedirects(false);
            }

            // Opening the input stream sends the request and makes the status code available.
            connection.getInputStream();

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int responseCode = httpConnection.getResponseCode();
                if (responseCode >= 300 && responseCode <= 307 &&
                        responseCode != 306 && responseCode != 304) {
                    URL base = httpConnection.getURL();
                    String location = httpConnection.getHeaderField("Location");
                    URL target = null;
                    if (location != null) {
                        target = new URL(base, location);
                    }
                    // redirects counts hops already followed, so this check throws on the sixth
                    // redirect after five have been followed.
                    if (target == null
                            || !(target.getProtocol().equals("http")
                            || target.getProtocol().equals("https"))
                            || redirects >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }
                    // Each new hop's connection is opened plain, without the first connection's
                    // request properties or timeouts.
                    connection = target.openConnection();
                    ++redirects;
                    continue;
                }
            }
            // Any non-redirect status, or a connection that is not HTTP, ends the loop with that
            // connection.
            break;
        }
        return connection;
    }

    /**
     * Synchronized so concurrent callers get distinct ids; the first call returns 0.
     */
    public final synchronized int nextRequestId() {
        return this.requestCounter++;
    }
}
