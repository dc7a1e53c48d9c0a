/*
 * Immutable summary of one speed test server and its measured result, copied field by field from a
 * mutable SpeedTestResult.Builder. The builder's fields start null, except endpoints, which starts
 * as an empty list; build passes the builder together with a null Location2.
 */
package app.speedtest.model;

import app.config2.CellIdentifierConfig;
import app.config2.NamePair;
import app.config2.SpeedTestConfig;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestResult {

    public static class Builder {
        public String serverName;
        public String serverHost;
        public String serverCity;
        public SpeedTestConfig serverLocation;
        public String serverRegion;
        public String serverCountry;
        public NamePair serverDetails;
        public ArrayList<CellIdentifierConfig> serverEntries;
        public SpeedTestRecord serverInfo;
        /**
         * Each builder gets its own empty list, so endpoints is not null unless it is reassigned.
         */
        public List<Endpoint> endpoints = new ArrayList<>();

        public SpeedTestResult build() {
            // References are copied, not contents. The built result shares the builder's endpoints
            // and serverEntries lists, so later changes made through the builder show up in the
            // result.
            return new SpeedTestResult(this, null);
        }

    }


    public final String serverName;
    public final String serverHost;
    public final String serverCity;
    public final SpeedTestConfig serverLocation;
    public final String serverRegion;
    public final String serverCountry;
    public final NamePair serverDetails;
    public final ArrayList<CellIdentifierConfig> serverEntries;
    public final SpeedTestRecord serverInfo;
    public final List<Endpoint> endpoints;

    public SpeedTestResult(Builder builder, Location2 location) {
        this.serverName = builder.serverName;
        this.serverHost = builder.serverHost;
        this.serverCity = builder.serverCity;
        this.serverLocation = builder.serverLocation;
        this.serverRegion = builder.serverRegion;
        this.serverCountry = builder.serverCountry;
        this.serverDetails = builder.serverDetails;
        this.serverEntries = builder.serverEntries;
        this.serverInfo = builder.serverInfo;
        this.endpoints = builder.endpoints;
    }

}
