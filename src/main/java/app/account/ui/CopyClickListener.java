/*
 * Copies the text of a clicked view through the fragment's copyToClipboard; the clicked view must
 * be a TextView, or the cast fails.
 */
package app.account.ui;

import android.view.View;
import android.widget.TextView;

public class CopyClickListener implements View.OnClickListener {

    public final AccountDataFragment fragment;

    public CopyClickListener(AccountDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.copyToClipboard((TextView) v);
    }
}
