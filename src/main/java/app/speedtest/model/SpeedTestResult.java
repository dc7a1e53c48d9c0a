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
         * Starts as an empty list rather than null, so endpoints can be added without a null
         * check.
         */
        public List<Endpoint> endpoints = new ArrayList<>();

        /**
         * Builds with a null Location2. Builder fields are read once during construction, so
         * builder changes after build do not reach the result.
         */
        public SpeedTestResult build() {
            return new SpeedTestResult(this, null);
        }

    }


    public SpeedTestResult(Builder builder, Location2 location) {
        String serverName = builder.serverName;
        String serverHost = builder.serverHost;
        String serverCity = builder.serverCity;
        SpeedTestConfig serverLocation = builder.serverLocation;
        String serverRegion = builder.serverRegion;
        String serverCountry = builder.serverCountry;
        NamePair serverDetails = builder.serverDetails;
        ArrayList<CellIdentifierConfig> serverEntries = builder.serverEntries;
        SpeedTestRecord serverInfo = builder.serverInfo;
        List<Endpoint> endpoints = builder.endpoints;
    }

}
