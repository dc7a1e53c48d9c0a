/*
 * Handles the internal messages that a HotspotRequest posts to its callbackHandler. HTTP_CALLBACK
 * dismisses the progress dialog. NETWORK_ERROR_TYPE stores arg1 as errorCode and shows the network
 * error dialog. NO_RECORD_ERROR_TYPE shows a no-record dialog. Any other what value is ignored.
 * Handling runs on the looper the request was built on, even for messages sent from OkHttp's
 * thread.
 */
package app.location;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import app.common.MapScreenState;
import app.res.StringRes;

public class RequestMessageHandler extends Handler {
    
    public final HotspotRequest owner;
    
    public RequestMessageHandler(HotspotRequest request) {
        this.owner = request;
    }
    
    @Override
    public void handleMessage(Message message) {
        if (message.what == MapUtils.ResultType.HTTP_CALLBACK.ordinal()) {
            ProgressDialog dialog = owner.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                Object[] logArgs = new Object[1];
                logArgs[0] = "Dismissing the Search Progress Bar";
                owner.progressDialog.dismiss();
            }
        } else if (message.what == MapUtils.ResultType.NETWORK_ERROR_TYPE.ordinal() && MapScreenState.isNetworkAvailable(owner.context)) {
            HotspotRequest request = owner;
            request.errorCode = message.arg1;
            MapUtils.showNetworkErrorDialog(request.context, request.resultHandler, request.errorCode);
        } else if (message.what == MapUtils.ResultType.NO_RECORD_ERROR_TYPE.ordinal()) {
            String noRecordText = owner.context.getResources().getString(StringRes.ls_no_record);
            // The dialog gets an empty title and the localized no-record text, with resultHandler
            // as its handler.
            MapUtils.displayNoRecordDialog(owner.context, owner.resultHandler, "", noRecordText);
        }
        
    }
}
