/*
 * Receives local broadcasts about login start, login result and logout result, and forwards them
 * to the owning DsAuthenticator. A login result with status 106 is reported together with its text
 * message. Other login results first record a positive sequence number in the owner's accumulator
 * and then go through status mapping. A logout result is always reported as status 20.
 */
package app.ixvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppHelpers;
import logging.connection.ConnectionLogger;

public class AuthReceiver extends BroadcastReceiver {
	public final DsAuthenticator owner;

	public final void handleSequence(Intent intent) {
		// The extra defaults to -1 when absent, so the check below skips a missing sequence as
		// well as zero or negative ones. For example, 42 is stored as "42".
		long loginSequence = intent.getLongExtra("sequence", -1L);
		ConnectionLogger.info(DsAuthenticator.TAG, AppHelpers.concatObject("EXTRA_HOTSPOTLOGIN_SEQUENCE: ", loginSequence));
		if (loginSequence > 0L) {
			String loginSequenceString = String.valueOf(loginSequence);
			DsAuthenticator.sendLoginSequence(owner, loginSequenceString);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		ConnectionLogger.info(DsAuthenticator.TAG, "onReceive: ", intent.getAction());
		if (action.equals("com.iPass.intent.DSLoginStatus")) {
			int loginStatus = intent.getIntExtra("results", 0);
			ConnectionLogger.info(DsAuthenticator.TAG, AppHelpers.concatObject("EXTRA_LOGIN_RESULT: ", loginStatus));
			// Status 106 bypasses notifyConnectionManager(int), so no SQM entries are written for
			// it.
			if (loginStatus == 106) {
				String tcMessage = intent.getStringExtra("tcmessage");
				ConnectionLogger.info(DsAuthenticator.TAG, AppHelpers.concatObject("EXTRA_TC_MESSAGE: ", tcMessage));
				DsAuthenticator.reportStatusMessageFor(owner, loginStatus, tcMessage);
			}
			else {
				handleSequence(intent);
				owner.notifyConnectionManager(loginStatus);
			}
		}
		else if (action.equals("com.iPass.intent.DSLogoutStatus")) {
			int logoutStatus = intent.getIntExtra("results", 0);
			ConnectionLogger.info(DsAuthenticator.TAG, AppHelpers.concatObject("EXTRA_LOGOUT_RESULT: ", logoutStatus));

			// Logout finished: report it to the connection manager
			DsAuthenticator.reportStatusFor(owner, 20);
		}
		else if (action.equals("com.iPass.intent.DS.login_started")) {
			handleSequence(intent);
		}
	}

	/**
	 * Constructor
	 */
	public AuthReceiver(DsAuthenticator owner) {
		this.owner = owner;

	}
}
