/*
 * Click listener that dismisses the dialog it was built with; the error dialog fragment passed in
 * is not kept.
 */
package app.location;

import android.view.View;

/*
 *
 * OK button for error dialog fragment
 *
 */

public class DismissClickListener implements View.OnClickListener {
    public final androidx.appcompat.app.AlertDialog dialog;

    public DismissClickListener(ErrorDialogFragment source, androidx.appcompat.app.AlertDialog target) {
        dialog = target;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
