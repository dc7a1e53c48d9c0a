/*
 * Replaces the user agent on each outgoing request, then reads the whole response body so it can
 * be logged, and hands the chain a rebuilt response with a fresh body.
 */
package app.inflight.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends each request with a fixed browser user agent and logs the request and the response.
 */
public class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();
        builder.header("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2.1; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        builder.method(original.method(), original.body());
        Log.d(UserAgentInterceptor.class.getSimpleName(), "Calling " + original.url());
        Response response = chain.proceed(builder.build());

        ResponseBody body = response.body();
        String bodyString = "";
        MediaType contentType = null;
        if(body != null) {
            contentType = body.contentType();
            // string() consumes the body, which OkHttp lets be read only once, so a new body built
            // from the same text replaces it below.
            bodyString = body.string();
        }
        // A missing body becomes an empty one with no content type, so later readers never get
        // null.
        response = response.newBuilder().body(ResponseBody.create(contentType, bodyString.getBytes())).build();
        Log.d(UserAgentInterceptor.class.getSimpleName(), "Received response: " + response);
        Log.v(UserAgentInterceptor.class.getSimpleName(), "Received response body: " + bodyString);
        return response;
    }
}
