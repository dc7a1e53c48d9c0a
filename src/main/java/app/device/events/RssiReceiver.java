/*
 * Relays RSSI-change broadcasts as an OMWiFiRssiEvent after the base OsEventReceiver handling.
 */
package app.device.events;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.device.state.Logger2;
import app.util.AppHelpers;

import com.sollevel.events.wifi.OMWiFiRssiEvent;

/**
 *  RSSI (Received Signal Strength Indicator)
 */
public class RssiReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        if (intent == null)
            return;

        // Intents with any other action are ignored.
        String action = intent.getAction();
        if (action.equals(WifiManager.RSSI_CHANGED_ACTION))
        {
            // When the broadcast has no new-RSSI extra, -65 is reported as the signal level in its
            // place.
            final int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -65);
            Logger2.debug("OM.OSEventReceiver", AppHelpers.concatInt("onRssiChange: ", rssi));
            broadcastEvent(new OMWiFiRssiEvent(rssi));
        }
    }
}
