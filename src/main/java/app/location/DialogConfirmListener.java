/*
 * Click handler holding a MapsActivity and a Dialog; each click passes both to
 * MapsActivity.showAddressDialog, the same call DialogActionListener makes.
 */
package app.location;

import android.app.Dialog;
import android.view.View;

import com.bramevel.ui.activity.MapsActivity;

public class DialogConfirmListener implements View.OnClickListener
{
	public final MapsActivity activity;
	public final Dialog dialog;
	
	public DialogConfirmListener(MapsActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		MapsActivity.showAddressDialog(activity, dialog);
	}
}
