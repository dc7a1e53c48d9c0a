package base.support.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telekom.premiumwifi.R;

/**
 * Dialog that tells why the app needs the location.
 */
public final class LocationRationaleDialog {

    /** Shows the rationale; the listeners (may be null) get OK and cancel. */
    public static void showRationale(Activity activity, DialogInterface.OnClickListener onOk,
                                     DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tutorial_step_location_caption)
                .setMessage(R.string.msg_reason_location_provider)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .create()
                .show();
    }
}
