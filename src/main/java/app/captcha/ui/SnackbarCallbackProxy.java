/*
 * Relays Snackbar events back to PersistentSnackbar: it removes the snackbar's own window on
 * dismissal and passes both events on to the caller's callback.
 */
package app.captcha.ui;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarCallbackProxy extends Snackbar.Callback {
    public final View anchorView;
    public final CoordinatorLayout container;
    public final PersistentSnackbar manager;

    public SnackbarCallbackProxy(PersistentSnackbar manager, CoordinatorLayout container, View view) {

        this.manager = manager;
        this.container = container;
        this.anchorView = view;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        // Removes the container window only while the container and the attach layout both still
        // have a parent, and skips removal once either is detached.
        if (container.getParent() != null && anchorView.getParent() != null)
            manager.windowManager.removeView(container);
        if (manager.callback != null) {
            manager.callback.onDismissed(transientBottomBar, event);
        }
    }

    @Override
    public void onShown(Snackbar transientBottomBar){
        if (manager.callback != null) {
            manager.callback.onShown(transientBottomBar);
        }
    }
}
