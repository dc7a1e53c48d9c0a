package common.android.view.util;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * View helpers of the drawer header.
 */
public final class CertDbVersionFactory {

    /** The top system-window inset (status bar) the view gets, 0 when it has none yet. */
    public static int getTopInset(View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        return insets != null ? insets.getSystemWindowInsetTop() : 0;
    }
}
