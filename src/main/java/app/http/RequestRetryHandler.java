/*
 * Tells the Apache HttpClient whether a request that failed with an IOException should be sent
 * again, based on how often it has run, the kind of error and whether the request carries a body.
 */
package app.http;

import app.device.state.Logger2;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class RequestRetryHandler
        implements HttpRequestRetryHandler {
    public RequestRetryHandler(OMHttpClient client) {
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // Once three executions have happened, no error is retried.
        if (executionCount >= 3) {
            return false;
        }
        // A server that dropped the connection without answering is retried whatever the request
        // method.
        if ((exception instanceof NoHttpResponseException)) {
            return true;
        }
        // A failed TLS handshake is logged and never retried.
        if ((exception instanceof SSLHandshakeException)) {
            Logger2.error(OMHttpClient.TAG, exception.getMessage());
            return false;
        }
        // For any other error, only requests that carry no entity (such as GET) are retried,
        // because a request body may already have been partly sent.
        HttpRequest request = (HttpRequest) context.getAttribute("http.request");
        return !(request instanceof HttpEntityEnclosingRequest);
    }
}
