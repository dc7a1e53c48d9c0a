package wifi.network;

import app.device.state.StringUtils;
import app.util.AppHelpers;

public class WifiInfo2
{
    public int networkId;
    public String ssid;
    public String bssid;
    public String capabilities;
    public int priority;
    public int linkSpeed;
    public int frequency;

    /**
     * hiddenSSID, rssi and ipAddress are accepted but not stored. capabilities holds the MAC
     * address. The order is the one WifiStateMachine.getConnectionInfo passes.
     */
    public WifiInfo2(String ssid, String bssid, boolean hiddenSSID,
            int ipAddress, int linkSpeed, String capabilities, int networkId,
            int rssi, int frequency)
    {
        this.ssid = ssid;
        this.bssid = bssid;
        this.networkId = networkId;
        this.capabilities = capabilities;
        this.linkSpeed = linkSpeed;
        this.frequency = frequency;
    }

    public String getSSID()
    {
        String ssid = this.ssid;
        if (StringUtils.isNullOrEmpty(ssid) == false)
        {
            int len = ssid.length();
            // trim the surrounding quotes
            if (len > 2 && ssid.charAt(0) == '"' && ssid.charAt(len - 1) == '"')
            {
                ssid = AppHelpers.substringTrimEnd(ssid, 1, 1);
            }
        }
        else
        {
            // Never returns null: a null or empty ssid gives "".
            ssid = "";
        }

        return ssid;
    }
}
