/*
 * Key listener for a request's progress dialog. It consumes search (Android keycode 84). On back
 * (keycode 4) it dismisses the dialog and sends BACKKEY_PRESSED to the request's resultHandler.
 */
package app.location;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class ProgressCancelKeyListener implements DialogInterface.OnKeyListener {

    public final HotspotRequest owner;

    public ProgressCancelKeyListener(HotspotRequest requester) {
        this.owner = requester;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == 84) {
            return true;
        } else if (keyCode == 4) {
            // httpClient acts as a once-flag: only the first back press clears it and dismisses
            // the dialog, and later presses just send the message.
            if (owner.httpClient != null) {
                owner.httpClient = null;
                owner.progressDialog.dismiss();
            }
            owner.resultHandler.sendEmptyMessage(MapUtils.ResultType.BACKKEY_PRESSED.ordinal());
            return true;
        }
        return false;
    }
}
