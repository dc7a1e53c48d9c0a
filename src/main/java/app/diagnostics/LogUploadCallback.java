/*
 * Handles the result of the log upload request started by LogUploadTask and swaps the task's
 * progress snackbar for a success or error message. A reply counts as success only when the HTTP
 * status is successful and the body's own flag is also true. Any other reply, and any transport
 * failure, goes through the shared failure path. The new snackbar is posted with runOnUiThread, so
 * it is shown on the activity's UI thread whichever thread the callback runs on.
 */
package app.diagnostics;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.google.android.material.snackbar.Snackbar;
import com.telekom.premiumwifi.R;

import app.captcha.ui.PersistentSnackbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogUploadCallback implements Callback<ManagedConnectivity.SuccessResponse> {
    public final LogUploadTask task;

    public LogUploadCallback(LogUploadTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(Call<ManagedConnectivity.SuccessResponse> call,Response<ManagedConnectivity.SuccessResponse> response) {
        if (response.isSuccessful() && response.body().isSuccessful()) {

            Logger2.info(LogUploadCallback.class.getCanonicalName(), "Sent log");
            // Dismiss the indefinite progress message first so it does not stay under the result
            // message.
            final Snackbar snackbar = task.snackbar.snackbar;
            if (snackbar != null) {
                snackbar.dismiss();
            }
            task.activity.runOnUiThread(() -> PersistentSnackbar
                    .make(task.activity, task.activity.getString(R.string.msg_log_sent_success), Snackbar.LENGTH_LONG)
                    .show());
        } else {
            showSendFailure();
        }
    }

    /**
     * Shared by the unsuccessful-reply branch and onFailure: it dismisses any progress snackbar
     * and shows the error text.
     */
    public final void showSendFailure() {
        final Snackbar snackbar = task.snackbar.snackbar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        task.activity.runOnUiThread(() -> PersistentSnackbar
                .make(task.activity, task.activity.getString(R.string.msg_log_sent_error), Snackbar.LENGTH_LONG)
                .show());
    }

    @Override
    public void onFailure(Call<ManagedConnectivity.SuccessResponse> call, Throwable t) {
        // Transport-level failures are logged together with their throwable before the user sees
        // the error message.
        Logger2.error(LogUploadCallback.class.getCanonicalName(), "Failed to send log", t);
        showSendFailure();
    }
}
