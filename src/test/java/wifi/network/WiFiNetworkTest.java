package wifi.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WiFiNetworkTest {

    @Test
    public void accessPointsWhoseBssidsShareAHashStaySeparate() {
        // "Aa" and "BB" have the same String hash, so these two BSSIDs do too.
        WiFiNetwork network = new WiFiNetwork();
        network.addAccessPoint("00:11:22:33:44:Aa", -60, 2437);
        network.addAccessPoint("00:11:22:33:44:BB", -70, 2412);
        assertEquals(2, network.getAccessPointList().size());
    }
}
