package app.scan.config;

import app.speedtest.listener.ResultListener;

/**
 * Use this class to create UDP client configuration.
 */
public final class UdpConfiguration extends BaseConfiguration {
    public final int port;
    public final int numberOfPackets;
    public final int packetSize;
    public final int responseTimeout;

    /**
     * Constructs an appropriate String for log messages
     * @return A string containing the url, port, and packet information
     */
    @Override
    public String toString() {
        return "UdpConfiguration{" +
                "host=" + url +
                ", port=" + port +
                ", numberOfPackets=" + numberOfPackets +
                ", packetSize=" + packetSize +
                ", timeout=" + responseTimeout +
                '}';
    }

    /**
     * Constructs UdpConfiguration
     * @param host URL of the server to send the UDP packets to
     * @param port Server port to send the UDP messages to
     * @param numberOfPackets The number of UDP packets to send to the server
     * @param packetSize The size of the packet containing the UDP message
     * @param responseTimeout The response timeout
     * @param resultListener The result listener
     */
    public UdpConfiguration(String host, int port, int numberOfPackets, int packetSize,
                            int responseTimeout, ResultListener resultListener) {
        // The base timeout and UI interval are both 0. The wait for replies is kept in
        // responseTimeout, which toString prints as timeout. ResultListener must be an
        // ErrorListener for this call to compile.
        super(host, 0,0,resultListener);
        this.port = port;
        this.numberOfPackets = numberOfPackets;
        this.packetSize = packetSize;
        this.responseTimeout = responseTimeout;
    }
}
