package app.location;

import android.view.View;

/*
 *
 * OK button for error dialog fragment
 *
 */

public class DismissClickListener implements View.OnClickListener {
    public final c.a.a.m_2 dialog;

    /**
     * The source fragment is not kept, only the dialog to dismiss.
     */
    public DismissClickListener(ErrorDialogFragment source, c.a.a.m_2 target) {
        dialog = target;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
