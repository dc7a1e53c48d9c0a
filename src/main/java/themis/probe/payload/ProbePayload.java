package themis.probe.payload;

import app.statemachine2.StatePayload;
import wifi.network.WiFiNetwork;
import app.wlan.types.AccessType;

/**
 * This class is the base classs for probe specific state payloads
 *
 */
public class ProbePayload extends StatePayload {
    public WiFiNetwork networkConfig;
    public AccessType connectionInfo;

    /**
     * Base for probe payloads. States read networkConfig and connectionInfo from it when they post
     * follow-up events.
     */
    public ProbePayload(WiFiNetwork network, AccessType connection)
    {
        networkConfig = network;
        connectionInfo = connection;
    }
}
