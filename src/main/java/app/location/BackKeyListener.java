/*
 * Dialog key listener that consumes the search key and turns a back-key release into a
 * BACKKEY_PRESSED message on resultHandler.
 */
package app.location;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final Handler resultHandler;

    public BackKeyListener(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (key == KeyEvent.KEYCODE_BACK) {
            // Both the down and the up event reach onKey, so checking ACTION_UP sends one message
            // per press; both events still return true, which suppresses the dialog's own back
            // handling.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                resultHandler.sendEmptyMessage(MapUtils.ResultType.BACKKEY_PRESSED.ordinal());
            }
            return true;
        }
        return false;
    }
}
