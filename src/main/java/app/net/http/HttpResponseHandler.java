/*
 * Receives the numbered messages a RequestTask posts and, for success and error, removes the
 * request id in arg1 from the client's handlers map before calling onSuccess or onError with the
 * HttpResponse2 in obj.
 */
package app.net.http;

import android.os.Handler;
import android.os.Message;

public abstract class HttpResponseHandler extends Handler {
    public HttpClient2 client;

    public abstract void onSuccess(HttpResponse2 response);

    public abstract void onError(HttpResponse2 response);

    @Override
    public void handleMessage(Message msg) {
        int requestId = msg.arg1;
        switch (msg.what) {
            // success
            case 1:
                // client may be unset, in which case only the callback runs.
                if (client != null && client.handlers.containsKey(requestId)) {
                    client.handlers.remove(requestId);
                }
                onSuccess((HttpResponse2) msg.obj);
                break;
            // error
            case 2:
                if (client != null && client.handlers.containsKey(requestId)) {
                    client.handlers.remove(requestId);
                }
                onError((HttpResponse2) msg.obj);
                break;
            // finished
            case 3:
                // Finished only removes the id, then falls through to the retry and start case,
                // which calls nothing.
                if (client != null && client.handlers.containsKey(requestId)) {
                    client.handlers.remove(requestId);
                }
            // retry, start
            case 4:
            case 5:
                HttpResponse2 response = (HttpResponse2) msg.obj;
                break;
        }
    }
}
