package e.l.v.location;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMLocationProviderChangedEvent;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;

import app.device.events.OsEventReceiver;
import app.device.state.DeviceInfoUtil;
import app.events.EventCenter;

/**
 * A receiver that, on API 23 and later, turns location provider changes into
 * a Wi-Fi scan request and a provider changed event.
 */
public class ProviderChangedReceiver extends OsEventReceiver
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Below API 23 the intent is ignored entirely.
        int sdk = DeviceInfoUtil.getAndroidSdkVersion();
        if (sdk >= 23) {
            // The Wi-Fi scan request is broadcast before the provider changed event.
            EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
            EventCenter.getInstance().broadcast(new OMLocationProviderChangedEvent()); 
        }	   
    }
}
