/*
 * Click listener that forwards every click to the fragment's sendAccountEmail and ignores which
 * view was clicked.
 */
package app.account.ui;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {

    public final AccountDataFragment accountFragment;

    public ButtonClickListener(final AccountDataFragment accountFragment) {
        this.accountFragment = accountFragment;
    }

    @Override
    public void onClick(final View v) {
        accountFragment.sendAccountEmail();
    }
}
