package app.wifi.ui.list;

import android.content.DialogInterface;

import com.fendatro.smartconnect.connection.ISMCConnectionManager;

/**
 * Positive action of the terms and conditions dialog. Sets TnC to accepted.
 */
public final class TncAcceptListener implements DialogInterface.OnClickListener {
	private final ISMCConnectionManager connectionManager;

	public TncAcceptListener(ISMCConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * Only records the acceptance. The dialog and button index are ignored, and closing the dialog
	 * is left to AlertDialog.
	 */
	@Override public final void onClick(DialogInterface dialog, int which) {
		connectionManager.setTncAccepted(true);
	}
}
