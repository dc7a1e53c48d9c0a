/*
 * Holds the result of one HTTP exchange: status code, headers, body, message and any failure, plus
 * the request id and URL. Callers fill it through setters. Success is defined only by the absence
 * of a throwable, whatever the status code. toString prints either the code and body or the
 * failure message.
 */
package app.net.http;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

public class HttpResponse2 implements Serializable {

    // basic fields
    public Map<String, List<String>> headerFields;
    public String responseMessage;
    public String responseBody;
    public Throwable throwable;
    /**
     * -1 marks that no status was recorded, and getResponseCode passes it through unchanged.
     */
    public int responseCode = -1; //initialize to unknown
    public BasicHeader[] apacheHeaders;
    
    // id
    public int requestId;
    public final String url;

    public HttpResponse2(int id, HttpClient2.Method method, String url) {
        this.requestId = id;
        method.toString();
        this.url = url;
    }

    /**
     * Leaves requestId at 0 and responseCode at -1.
     */
    public HttpResponse2(String url) {
        this.url = url;
        System.currentTimeMillis();
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * All redirect codes collapse to 302, so 301, 303, 307 and 308 all read back as 302 while the
     * raw value stays in responseCode. Every other code, including -1, is returned as is.
     */
    public int getResponseCode() {
        switch (responseCode) {
            // normalize status code
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307: // HttpURLConnection.HTTP_TEMP_REDIRECT:
            case 308: // HttpURLConnection.HTTP_PERM_REDIRECT:
                return HttpURLConnection.HTTP_MOVED_TEMP;

            default:
                return responseCode;
        }
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setTrailerFields(Map<String, List<String>> map) {
    }

    /**
     * A response with code 500 but no throwable still counts as a success here.
     */
    public boolean isSuccess() {
        return throwable == null;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        StringBuilder responseString = new StringBuilder();
        // requestId defaults to 0 from the url-only constructor, so only an explicitly set -1
        // hides this line.
        if (requestId != -1) {
            String request_id_label = String.format("RequestID : %s\n", requestId);
            responseString.append(request_id_label);
        }

        String result;
        if (isSuccess()) {
            String response_code_label = String.format("Response code : %s\n", getResponseCode());
            responseString.append(response_code_label);
            result = String.format("Response body : %s\n", responseBody);
        } else {
            result = String.format("Exception : %s\n", throwable.getMessage());
        }
        return responseString.append(result).toString();
    }

    public BasicHeader[] getApacheHeaders() {
        return apacheHeaders;
    }

    public void setRetryCount(int retry) {
    }

    public void setContentLength(long contentLength) {
    }

    public void setResponseStream(InputStream responseStream) {
    }

    public void setEncoding(String encoding) {
    }

    public void setResponseMessage(String message) {
        responseMessage = message;
    }

    public void setContentType(String type) {
    }

    public void setElapsedMillis(long millis) {
    }

    public void setTotalBytes(long bytes) {
    }

    public void setReceivedBytes(long bytes) {
    }


}
