// Stand-in for ics-openvpn's de.blinkt.openvpn.VpnProfile, which is not served.
package de.blinkt.openvpn;

import java.util.UUID;

/**
 * A VPN profile: name and credentials.
 */
public class VpnProfile {
    public final String mName;
    public String mUsername;
    public String mPassword;
    public final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
