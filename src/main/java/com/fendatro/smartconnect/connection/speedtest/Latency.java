package com.fendatro.smartconnect.connection.speedtest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

// Stands in for the SDK's Java fallback of the ping utility: one round trip (TCP connect to the latency server's HTTP port), reported as a single "<ms> ms" line.
public class Latency {

    public static final int PORT = 80;
    public static final int TIMEOUT_MS = 1000;

    public String getLatency(String serverName) throws IOException, InterruptedException {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(serverName, PORT), TIMEOUT_MS);
        }
        float millis = (System.nanoTime() - start) / 1000000f;
        return String.format(Locale.US, "%.1f ms", millis);
    }
}
