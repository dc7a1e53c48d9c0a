/*
 * Maps supplicant-state broadcasts to an OMWiFiSupplicantStateEvent through
 * NetworkStateMapper.mapSupplicantState. It returns early on a null intent, a null action or a
 * missing state extra.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import app.device.state.Logger2;
import app.wlan.types.SupplicantState2;

import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;

public class SupplicantStateReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if (intent == null)
            return;

        String action = intent.getAction();
        // A null action ends handling before the equals call can be reached.
        if (action == null)
        {
            return;
        }
        else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
        {
            SupplicantState sState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

            // A missing state extra means no event and no log.
            if (sState != null)
            {
                Logger2.info("OM.OSEventReceiver", "onSupplicantStateChange: ", sState.toString());
                // When the intent carries no error extra, -1 is passed to the event.
                int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                SupplicantState2 state2 = NetworkStateMapper.mapSupplicantState(sState);
                broadcastEvent(new OMWiFiSupplicantStateEvent(supplicantError, state2));
            }
        }

    }

}
