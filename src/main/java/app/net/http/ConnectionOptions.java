package app.net.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

// Stands in for the request parameters of HttpClient2: form or query parameters, and files that
// turn the POST body into multipart form data.
public class ConnectionOptions {
    public final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    public final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    // "a=1&b=x+y", URL-encoded in UTF-8
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public boolean hasMultipartParams() {
        return !fileParams.isEmpty();
    }

    public MultipartContent getMultipart() {
        return new MultipartContent(urlParams, fileParams);
    }
}
