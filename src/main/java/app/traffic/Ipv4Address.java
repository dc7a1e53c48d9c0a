package app.traffic;

import java.util.Locale;

public class Ipv4Address {
    public String address;
    public int prefixLength;

    /**
     * Construct an ip4 address in the form of an IPv4 address plus a prefix length.
     *
     * @param address      an IPv4 address - e.g. 192.168.0.1
     * @param prefixLength the network prefix length - e.g. 24
     */
    public Ipv4Address(String address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.address = address;
    }

    /**
     * Construct an ip4 address in the form of an IPv4 address plus a subnet mask:
     * <p>
     * Becomes 192.168.0.1/24
     *
     * @param address            an IPv4 address - e.g. 192.168.0.1
     * @param subnetMaskAddresss the subnet mask - e.g. 255.255.255.0
     */
    public Ipv4Address(String address, String subnetMaskAddresss) {
        // find out the prefix length
        this.address = address;

        long subnetMask = ipToLong(subnetMaskAddresss) + 0x100000000L; // bit 32 set so the loop below ends

        // shift along until the low order bit is 1
        int i = 0;
        // The added bit 32 stops this loop by i = 32, even for a mask of 0.0.0.0.
        while ((subnetMask & 1L) == 0L) {
            i++;
            subnetMask >>= 1;
        }

        if (subnetMask == (0x1ffffffffL >> i)) {
            this.prefixLength = 32 - i;
        } else {
            this.prefixLength = 32;
        }


    }

    /**
     * Expects exactly four dotted decimal parts. The first is parsed as a long, so a top octet of
     * 128 or more does not go negative.
     */
    public static long ipToLong(String ipAddress) {
        String[] ipAddressInArray = ipAddress.split("\\.");

        return (Long.parseLong(ipAddressInArray[0]) << 24)
                + (Integer.parseInt(ipAddressInArray[1]) << 16)
                + (Integer.parseInt(ipAddressInArray[2]) << 8)
                + Integer.parseInt(ipAddressInArray[3]);
    }

    public boolean normalise() {
        long bin = ipToLong(address);
        long k = bin & (0xffffffffL << (32 - prefixLength));

        if (k != bin) {
            address = String.format(Locale.US, "%d.%d.%d.%d",
                    (k & 0xff000000L) >> 24,
                    (k & 0x00ff0000L) >> 16,
                    (k & 0x0000ff00L) >> 8,
                    k & 0x000000ffL);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }

}
