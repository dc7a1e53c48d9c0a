/*
 * Immutable host-and-path pair copied from a mutable Endpoint.Builder; SpeedTestResult holds a
 * list of these.
 */
package app.speedtest.model;

public class Endpoint {

    public final String host;
    public final String path;

    public Endpoint(Builder builder, ConnectionInfo connectionInfo) {
        this.host = builder.host;
        this.path = builder.path;
    }

    public static class Builder {
        public String host;
        public String path;
    }

}
