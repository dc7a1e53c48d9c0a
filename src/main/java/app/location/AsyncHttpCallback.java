/*
 * Turns the outcome of an enqueued OkHttp call for a HotspotRequest into Android messages. Both
 * callbacks first send HTTP_CALLBACK to the owner's callbackHandler so the progress dialog goes
 * away. A failure or a non-200 reply then sends NETWORK_ERROR_TYPE with arg1 -1 to
 * callbackHandler, but only while errorDialogEnabled is set. A 200 reply with a body is handed to
 * the owner's parseResponse, and the owner's message type is then sent to resultHandler. OkHttp
 * invokes exactly one of the two callbacks per call.
 */
package app.location;

import android.os.Message;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.util.AppHelpers;

public class AsyncHttpCallback implements Callback {
    
    public final HotspotRequest owner;
    
    public AsyncHttpCallback(HotspotRequest owner) {
        this.owner = owner;
        // The pooled Message is obtained once per callback object, and each path below sends it at
        // most once; a Message passed to sendMessage is recycled by its looper and must not be
        // sent again.
        message = Message.obtain();
    }
    
    public Message message;
    
    @Override
    public void onFailure(Call call, IOException e) {
        Object[] logParams = new Object[1];
        logParams[0] = "AsyncHttpHandler onError";
        // This is sent before the flag check, so RequestMessageHandler dismisses the dialog even
        // after activityClosed has cleared errorDialogEnabled.
        owner.callbackHandler.sendEmptyMessage(MapUtils.ResultType.HTTP_CALLBACK.ordinal());
        logParams = new Object[1];
        logParams[0] = AppHelpers.appendIoMessage(e, AppHelpers.wrapStringBuilder("socket exception: "));
        owner.getMessageObject();
        if (owner.errorDialogEnabled) {
            message.what = MapUtils.ResultType.NETWORK_ERROR_TYPE.ordinal();
            // RequestMessageHandler copies arg1 into the request's errorCode and passes it to
            // showNetworkErrorDialog.
            message.arg1 = -1;
            owner.callbackHandler.sendMessage(message);
            HotspotRequest failedRequest = owner;
        }
        e.printStackTrace();
        
        logParams = new Object[1];
        logParams[0] = "Request Failed.";
    }
    
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Object[] logParams = new Object[1];
        logParams[0] = "AsyncHttpHandler onSuccess";
        int statusCode = response.code();
        Object[] responseLogParams;
        // Non-200 replies dismiss the progress dialog and are reported like a network error.
        if (statusCode != 200) {
            responseLogParams = new Object[1];
            responseLogParams[0] = AppHelpers.concatInt("statusCode = ", statusCode);
            owner.callbackHandler.sendEmptyMessage(MapUtils.ResultType.HTTP_CALLBACK.ordinal());
            if (owner.errorDialogEnabled) {
                message.what = MapUtils.ResultType.NETWORK_ERROR_TYPE.ordinal();
                message.arg1 = -1;
                owner.callbackHandler.sendMessage(message);
            }
        } else {
            // string() reads the whole body on OkHttp's worker thread and closes it.
            String responseString = response.body().string();
            if (responseString != null) {
                owner.callbackHandler.sendEmptyMessage(MapUtils.ResultType.HTTP_CALLBACK.ordinal());
                
                // Parsing happens before the message is sent, so the subclass has stored its
                // result in MapScreenState by the time resultHandler receives the type.
                owner.parseResponse(responseString);
                message.what = owner.getMessageType();
                owner.getMessageObject();
                // Only the type travels in what; the parsed data is read from the MapScreenState
                // fields that the parseResponse overrides fill.
                message.obj = null;
                logParams = new Object[1];
                logParams[0] = AppHelpers.wrapStringBuilder("send httpInterfaceCallback message to activity, messageType is: ").append(message.what).toString();
                // Success goes to resultHandler, not callbackHandler, and it is sent whether or
                // not errorDialogEnabled is set.
                owner.resultHandler.sendMessage(message);
            } else {
                responseLogParams = new Object[1];
                responseLogParams[0] = "HTTP_OK but response is null!";
            }
        }
    }
    
    
}
