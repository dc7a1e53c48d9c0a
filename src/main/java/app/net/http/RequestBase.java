/*
 * Base for request classes that turn an OMHttpClient's status, body and headers into an
 * HttpResponse2 once a request completes, then post it to a registered handler. onResponsehandler
 * builds the response through getHttpResponse and sends it via sendResult. sendResult drops the
 * handler after sending, so it delivers at most once. Both steps act only when the instance is an
 * OMHttpClient.
 */
package app.net.http;

import android.os.Handler;
import android.os.Message;

import app.http.OMHttpClient;
import app.http.RequestData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class RequestBase {

    public HttpResponseHandler handler;
    public Header[] headers;
    public boolean redirecting = false;
    /**
     * Timeouts are in milliseconds: 20 seconds each.
     */
    public int connectTimeout = 1000 * 20;
    public int readTimeout = 1000 * 20;

    public void onResponsehandler(RequestData requestData) {
        // Locking the instance serialises completions, so only the first one finds the handler
        // still set.
        synchronized (this) {
            if (handler != null) {
                // interested in knowing done event
                if (this instanceof OMHttpClient) {
                    HttpResponse2 httpResponse = getHttpResponse(requestData);
                    int responseCode = httpResponse.getResponseCode();
                    // Codes 0 to 399 post message 0x01 and all others post 0x02. For example, 302
                    // is sent as 0x01 and 404 as 0x02.
                    if (responseCode >=0 && responseCode < 400) sendResult(0x01, httpResponse);
                    else sendResult(0x02, httpResponse);
                }
            }
        }
    }

    public final void sendResult(int msgId, HttpResponse2 httpResponse) {

        Handler clientHandler  = handler;
        if (clientHandler != null) {
            Message msg = clientHandler.obtainMessage();
            msg.what = msgId;
            // arg1 is fixed at -1; the response travels in obj.
            msg.arg1 = -1;
            msg.obj = httpResponse;
            clientHandler.sendMessage(msg);
            // done with handler, drop it
            handler = null;
        }
    }

    public HttpResponse2 getHttpResponse(RequestData requestData) {
        HttpResponse2 response = null;
        if (this instanceof OMHttpClient) {
            OMHttpClient httpClient = (OMHttpClient) this;
            int statusCode = httpClient.statusCode;
            // Redirect codes are normalised to 302, the same way HttpResponse2.getResponseCode
            // does.
            switch (statusCode) {
                // normalize status code
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307: // HttpURLConnection.HTTP_TEMP_REDIRECT:
                case 308: // HttpURLConnection.HTTP_PERM_REDIRECT:
                    statusCode = HttpURLConnection.HTTP_MOVED_TEMP;
                    break;
                default:
                    break;
            }
            String response_body = httpClient.getResponseData();
            response = new HttpResponse2(requestData.url);
            // Only successful codes carry headers. An error code gets a throwable with the
            // client's error message instead, so HttpResponse2.isSuccess follows this split.
            if (statusCode >=0 && statusCode < 400) {
                response.setResponseCode(statusCode);
                response.setResponseBody(response_body);
                if (headers != null) {
                    Map<String, List<String>> headerFields = new HashMap<>();
                    for (int i = 0; i < headers.length; i++){
                        Header header = headers[i];
                        if (header != null) {
                            String key = header.getName();
                            List<String> values = new ArrayList<>();
                            values.add(header.getValue());
                            // A header name seen twice keeps only its last value, because each put
                            // replaces the single-value list.
                            headerFields.put(key, values);
                            response.setHeaderFields(headerFields);
                        }
                    }
                }
            }
            // Set the error related values
            else {
                response.setResponseCode(statusCode);
                response.setResponseBody(response_body);
                Throwable throwable = new Exception(httpClient.errorMessage);
                response.setThrowable(throwable);
            }

            if (httpClient.followHtmlRedirect) {
                String redirectUrl = httpClient.redirectUrl;
            }
        }
        return response;
    }

    /**
     * A null argument leaves any existing handler in place, so only sendResult clears it.
     */
    public void setHandler(HttpResponseHandler clientHandler) {
        if (clientHandler != null) this.handler = clientHandler;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
