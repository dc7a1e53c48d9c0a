/*
 * Shows a Snackbar in its own window above the activity's content. show() puts a
 * WindowAttachLayout into the decor view. Once that layout is attached, it calls addToWindow,
 * which adds a SnackbarContainer through the WindowManager. That container then builds the
 * Snackbar and stores it in snackbar. SnackbarCallbackProxy removes the container when the bar is
 * dismissed and forwards events to callback.
 */
package app.captcha.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.telekom.premiumwifi.R;

/**
 * A snackbar shown in its own window on top of the activity.
 */

public class PersistentSnackbar {

    public final WindowManager windowManager;
    public final CharSequence message;
    public final int duration;
    public Snackbar snackbar;
    /**
     * Optional listener set by the caller; SnackbarCallbackProxy relays onShown and onDismissed to
     * it only when it is not null.
     */
    public Snackbar.Callback callback;

    public final Activity activity;

    public PersistentSnackbar(Activity activity, CharSequence message, @BaseTransientBottomBar.Duration int duration) {
        this.activity = activity;
        this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        this.duration = duration;
        this.message = message;
    }

    /**
     * Builds a translucent window that spans the full width, is as tall as its content and is
     * anchored bottom-centre; FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows
     * behind, and token binds it to a parent window.
     */
    public final WindowManager.LayoutParams createLayoutParams(int type, final IBinder token) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = GravityCompat.getAbsoluteGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.type = type;
        params.token = token;
        return params;
    }

    /**
     * Uses the attach layout's window token, which exists only after that layout is attached, so
     * this must run from its onAttachedToWindow; the container is themed with the
     * PersistentSnackBar style.
     */
    public final void addToWindow(FrameLayout contentLayout) {
        final CoordinatorLayout container = new SnackbarContainer(this, new ContextThemeWrapper(activity,R.style.PersistentSnackBar),contentLayout);
        container.setFitsSystemWindows(true);
        windowManager.addView(container, createLayoutParams(1000, contentLayout.getWindowToken()));
    }


    public static PersistentSnackbar make(Activity activity, CharSequence text, @BaseTransientBottomBar.Duration int duration) {
        return new PersistentSnackbar(activity, text, duration);
    }

    public PersistentSnackbar show() {
        final WindowAttachLayout attachLayout = new WindowAttachLayout(this, activity);
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(attachLayout, createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST, decor.getWindowToken()));
        return this;
    }

}
