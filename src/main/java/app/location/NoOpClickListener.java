/*
 * Click listener that ignores every click; any dismissal comes from the dialog itself.
 */
package app.location;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {    }
}
