package app.wifi.ui.list;

import android.content.DialogInterface;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;

/**
 * Negative action of the terms and conditions dialog. Sets TnC to not accepted.
 */
public final class TncDeclineListener implements DialogInterface.OnClickListener {
	private final ISMCConnectionManager connectionManager;

	public TncDeclineListener(ISMCConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * Only records the refusal. The dialog and button index are ignored, and closing the dialog is
	 * left to AlertDialog.
	 */
	@Override public final void onClick(DialogInterface dialog, int which) {
		connectionManager.setTncAccepted(false);
	}
}
