/*
 * Extends the key-saving callback: the base onResponse writes the three SDK keys to preferences
 * first, then this class starts both SDKs from the same reply and, when both a listener and a code
 * are present, sends the activation. An SMCException is logged and skips the rest of the try
 * block, and a fallback then retries the HotspotSdk start.
 */
package app.inflight.network;

import android.content.Context;

import com.dratetro.telekom.android.smartconnector.networking.ManagedConnectivity;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.activation.SMCActivation;
import com.telekom.premiumwifi.R;

import app.diagnostics.Logger2;
import app.diagnostics.PrefKey;
import app.hotspot.HotspotSdk;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Saves the SDK keys to the application settings, then initializes the SDKs
 * that use them and sends the activation code, if one is given.
 */
public class SdkKeysHandler extends KeyMappingCallback<ManagedConnectivity.SdkKeys> {

    public final SMCActivation.ISCActivationListener activationListener;
    public final String activationCode;

    public SdkKeysHandler(Context context,
                          SMCActivation.ISCActivationListener activationListener,
                          String activationCode) {
        super(context);
        this.activationListener = activationListener;
        this.activationCode = activationCode;
        handlers.put(PrefKey.SDK_KEY_TKOM_SPEEDTEST, ManagedConnectivity.SdkKeys::getTelekomSpeedtest);
        handlers.put(PrefKey.SDK_KEY_IPASS_LOCATION, ManagedConnectivity.SdkKeys::getIpassLocation);
        handlers.put(PrefKey.SDK_KEY_IPASS_SMARTCONNECT, ManagedConnectivity.SdkKeys::getIpassSmartconnect);
    }

    @Override
    public void onResponse(Call<ManagedConnectivity.SdkKeys> call, Response<ManagedConnectivity.SdkKeys> response) {
        super.onResponse(call, response);

        // The base class's early return does not end this method, so the same HTTP-error and
        // empty-body check is repeated here.
        if(!response.isSuccessful() || response.body() == null)
            return;

        String smcKey = response.body().getIpassSmartconnect();
        String ilcKey = response.body().getIpassLocation();

        try {
            // Initialize ILC SDK
            HotspotSdk.initialize(ilcKey, null, context.getApplicationContext(), context.getString(R.string.app_name));

            // Initialize Smart Connect SDK
            SolleVel.initialize(smcKey, context);

            // Send activation code
            if(activationListener != null && activationCode != null) {
                // Runs only when both the listener and the code were given; if either is null,
                // activation is skipped without any message.
                new SMCActivation(activationCode).activate(activationListener);
            }

        } catch (SMCException e) {
            Logger2.error(SdkKeysHandler.class.getCanonicalName(), "Failed to initialize Smart Connect SDK", e);
        }

        // When the static sdkKey is still null after the try block, the same HotspotSdk
        // initialization runs once more with the same key and app name.
        if(HotspotSdk.sdkKey == null)
            HotspotSdk.initialize(ilcKey, null, context.getApplicationContext(), context.getString(R.string.app_name));
    }

}
