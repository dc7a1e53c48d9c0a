/*
 * Empty layout in the activity's decor view whose only job is to call addToWindow once it is
 * attached and has a window token.
 */
package app.captcha.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class WindowAttachLayout extends FrameLayout {
    public final PersistentSnackbar manager;

    public WindowAttachLayout(PersistentSnackbar persistentSnackbar, Context context) {
        super(context);
        this.manager = persistentSnackbar;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        manager.addToWindow(this);
    }
}
