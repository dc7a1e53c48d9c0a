/*
 * Click handler that dismisses the Dialog given at construction each time the attached view is
 * clicked.
 */
package app.location;

import android.app.Dialog;
import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class DialogDismissListener implements View.OnClickListener
{
	public final Dialog dialog;
	
	public DialogDismissListener(MapsActivity activity, Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
