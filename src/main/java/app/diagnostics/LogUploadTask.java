/*
 * TimerTask that sends a prepared log file and token through ManagedConnectivity when the timer
 * fires, and leaves the reply to LogUploadCallback. The fields are public so the callback can
 * reach the progress snackbar and the activity to update the UI.
 */
package app.diagnostics;

import android.app.Activity;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import java.util.TimerTask;

import okhttp3.RequestBody;

import app.captcha.ui.PersistentSnackbar;

public final class LogUploadTask extends TimerTask {

    public final ManagedConnectivity connectivity;
    public final RequestBody fileBody;
    public final RequestBody tokenBody;
    public final PersistentSnackbar snackbar;
    public final Activity activity;

    public LogUploadTask(final ManagedConnectivity connectivity,
                         final RequestBody fileBody,
                         final RequestBody tokenBody,
                         final PersistentSnackbar snackbar,
                         final Activity activity) {
        this.connectivity = connectivity;
        this.fileBody = fileBody;
        this.tokenBody = tokenBody;
        this.snackbar = snackbar;
        this.activity = activity;
    }

    @Override
    public void run() {
        // enqueue returns at once and the reply is handled asynchronously, so run does not block
        // the timer thread.
        connectivity.sendLog(fileBody, tokenBody)
                .enqueue(new LogUploadCallback(this));
    }

}
