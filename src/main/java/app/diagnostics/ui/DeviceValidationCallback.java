/*
 * Maps the device validation reply onto SplashActivity's serverStatus and then calls
 * openNextScreen in every case, so the splash screen moves on whatever the outcome.
 */
package app.diagnostics.ui;

import com.dratetro.telekom.android.smartconnector.activities.SplashActivity;
import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;

import app.inflight.network.LoggingCallback;

import retrofit2.Call;
import retrofit2.Response;

public class DeviceValidationCallback extends LoggingCallback<ManagedConnectivity.DeviceValidation> {
    public final SplashActivity activity;

    public DeviceValidationCallback(SplashActivity splashActivity) {
        activity = splashActivity;
    }

    @Override
    public void onResponse(Call<ManagedConnectivity.DeviceValidation> call,
                           Response<ManagedConnectivity.DeviceValidation> response) {
        // The LoggingCallback parent is called first in both methods, before the status is set.
        super.onResponse(call, response);
        if (response.isSuccessful() && response.body() != null) {
            // A successful reply with a body maps its validity flag to REPLY_POSITIVE or
            // REPLY_NEGATIVE; an error status or an empty body gives REPLY_ERROR.
            final SplashActivity.ActivationStatus serverStatus =
                    response.body().isValid() ?
                            SplashActivity.ActivationStatus.REPLY_POSITIVE :
                            SplashActivity.ActivationStatus.REPLY_NEGATIVE;
            activity.serverStatus = serverStatus;
        } else {
            activity.serverStatus = SplashActivity.ActivationStatus.REPLY_ERROR;
        }
        activity.openNextScreen();
    }

    @Override
    public void onFailure(Call<ManagedConnectivity.DeviceValidation> call, Throwable t) {
        super.onFailure(call, t);
        // NO_REPLY marks a transport failure, as distinct from REPLY_ERROR for a reply that came
        // back unusable.
        activity.serverStatus = SplashActivity.ActivationStatus.NO_REPLY;
        activity.openNextScreen();
    }
}
