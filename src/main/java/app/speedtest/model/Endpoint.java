package app.speedtest.model;

public class Endpoint {

    /**
     * Host and path are read from the builder at construction, so later builder changes have no
     * effect.
     */
    public Endpoint(Builder builder, ConnectionInfo connectionInfo) {
        String host = builder.host;
        String path = builder.path;
    }

    public static class Builder {
        public String host;
        public String path;
    }

}
