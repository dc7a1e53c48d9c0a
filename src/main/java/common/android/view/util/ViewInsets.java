package common.android.view.util;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * View helpers of the drawer header.
 */
public final class ViewInsets {

    /** The top system-window inset (status bar) the view gets, 0 when it has none yet. */
    public static int getTopInset(View view) {
        // A view that is not attached yet has no root insets.
        WindowInsets insets = Build.VERSION.SDK_INT >= 23 ? view.getRootWindowInsets() : null;
        return insets != null ? insets.getSystemWindowInsetTop() : 0;
    }
}
