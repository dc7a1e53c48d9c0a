/*
 * Click listener that hands the clicked view, cast to TextView, to the fragment's copyToClipboard;
 * attaching it to a non-TextView throws ClassCastException.
 */
package app.account.ui;

import android.view.View;
import android.widget.TextView;

public class FieldClickListener implements View.OnClickListener {

    public final AccountDataFragment accountFragment;

    public FieldClickListener(final AccountDataFragment accountFragment) {
        this.accountFragment = accountFragment;
    }

    @Override
    public void onClick(final View v) {
        accountFragment.copyToClipboard((TextView) v);
    }
}
