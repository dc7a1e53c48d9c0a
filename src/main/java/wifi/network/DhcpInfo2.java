/*
 * Holds six DHCP values as raw ints. The dns, gateway and server getters each turn one address
 * into text through StringUtils.ipAddressToString. toString joins all six values into one line,
 * including the ip address and the lease duration as a plain number, and returns the result of
 * passing that line through the AppUtils helper.
 */
package wifi.network;

import app.device.state.AppUtils;
import app.device.state.StringUtils;
import app.util.AppHelpers;

public class DhcpInfo2
{
    public int dns1;
    public int dns2;
    public int gateway;
    public int ipAddress;
    public int leaseDuration;
    public int serverAddress;

    public DhcpInfo2(int dns1, int dns2, int gateway, int ipAddress,
            int leaseDuration, int serverAddress)
    {
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.gateway = gateway;
        this.ipAddress = ipAddress;
        this.leaseDuration = leaseDuration;
        this.serverAddress = serverAddress;
    }

    public String getDns1()
    {
        return StringUtils.ipAddressToString(dns1);
    }

    public String getDns2()
    {
        return StringUtils.ipAddressToString(dns2);
    }

    public String getGateway()
    {
        return StringUtils.ipAddressToString(gateway);
    }

    public String getServerAddress()
    {
        return StringUtils.ipAddressToString(serverAddress);
    }

    @Override
    public String toString()
    {
        // as DHCP Info may include ip address, we need to obfuscate it.
        StringBuilder sb = AppHelpers.buildPair("---DHCP Info---", " dns1:");
        sb.append(getDns1())
                .append(" dns2:").append(getDns2())
                .append(" gateway:").append(getGateway())
                .append(" ip:").append(StringUtils.ipAddressToString(ipAddress))
                .append(" lease duration:").append(leaseDuration)
                .append(" server:").append(getServerAddress());
        String original = sb.toString();
        // The helper's result is returned, not the raw summary; the summary string is given as
        // both of its first two arguments.
        return AppUtils.obfuscateParam(original, original, 1,
                true);
    }
}
