package fhis.payload;

import app.statemachine2.StatePayload;

/**
 * SSID and BSSID of the network an FHIS lookup runs for.
 */
public class WifiPayload extends StatePayload {
    public final String ssid;
    public final String bssid;

    public WifiPayload(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
