/*
 * CoordinatorLayout that hosts the snackbar in the separate window; it creates and shows the
 * Snackbar only once it is attached, so the bar's parent is already in a window.
 */
package app.captcha.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarContainer extends CoordinatorLayout {
    @NonNull
    public final PersistentSnackbar manager;
    @NonNull
    public final FrameLayout contentLayout;

    public SnackbarContainer(@NonNull PersistentSnackbar persistentSnackbar, Context context,
                             @NonNull FrameLayout contentLayout) {
        super(context);
        this.manager = persistentSnackbar;
        this.contentLayout = contentLayout;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach builds a new Snackbar and overwrites manager.snackbar; contentLayout
        // becomes the proxy's anchor for its dismissal check.
        manager.snackbar = Snackbar.make(this, manager.message, manager.duration);
        manager.snackbar.addCallback(new SnackbarCallbackProxy(manager, this, contentLayout));
        manager.snackbar.show();
    }
}
