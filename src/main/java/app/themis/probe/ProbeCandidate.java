/*
 * Holds one probe target for StartThemisProbeEvent: the visible WiFiNetwork, the AccessType taken
 * from its auth entry, and the response it came from.
 */
package app.themis.probe;

import app.wlan.types.AccessType;
import themis.ThemisApResponse;
import wifi.network.WiFiNetwork;

public class ProbeCandidate {

    public final WiFiNetwork network;

    public final ThemisApResponse probe;

    public final AccessType accessType;

    public ProbeCandidate(WiFiNetwork network, AccessType accessType, ThemisApResponse probe) {

        this.accessType = accessType;

        this.network = network;

        this.probe = probe;

    }

}
