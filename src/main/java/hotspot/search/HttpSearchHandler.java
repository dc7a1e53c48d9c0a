package hotspot.search;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.hotspot.HotspotResponseListener;
import app.util.AppHelpers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class runs as a thread that is used to execute a HTTP Get request for a search request
 * {@link HotspotRequest}.
 * It creates a HTTP Client using the Okhttp3 library
 */
public abstract class HttpSearchHandler extends LocationHandlerThread {

    /**
     * One client per handler instance; connect and read each give up after 20 seconds.
     */
    public OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();

    public HttpSearchHandler(String threadName, Context ctx, HotspotResponseListener tracker) {
        super(threadName, ctx, tracker);
    }

    /**
     * Returns null instead of throwing when the call fails. Callers read resp.code() directly, so
     * the failure then surfaces as an exception in their run().
     */
    public Response sendRequest(String url) {
        (new Object[1])[0] = AppHelpers.concatStrings("Sending http request:", url);
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            Object[] objects = new Object[1];
            objects[0] = e.getMessage();
        }
        return response;
    }
}
