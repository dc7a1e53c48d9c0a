/*
 * Click listener that sends ERROR_DIALOG_OK to the given handler whichever button was pressed.
 */
package app.location;

import android.content.DialogInterface;
import android.os.Handler;

public final class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    public final Handler handler;

    public ErrorDialogOkListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.sendEmptyMessage(MapUtils.ResultType.ERROR_DIALOG_OK.ordinal());
    }
}
