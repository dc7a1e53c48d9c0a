/*
 * Consumes the search and back keys so that neither reaches the dialog, and leaves every other key
 * to default handling.
 */
package app.location;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BlockingKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }
}
