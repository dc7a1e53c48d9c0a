/*
 * Turns a JSON configuration string into the BaseConfiguration for one kind of network test. The
 * constructor parses the JSON once with Gson into a ConfigurationEntry. getConfiguration picks the
 * test by the ordinal of mode and reads each setting as a string through valueOrDefault, with a
 * literal fallback. It then parses the numbers and builds a ping, UDP, TCP upload, TCP download or
 * web configuration. The ErrorListener given at construction is cast to whatever listener type the
 * chosen configuration needs.
 */
package app.speedtest;

import com.google.gson.Gson;

import app.scan.config.BaseConfiguration;
import app.scan.config.PingConfiguration;
import app.scan.config.TcpConfiguration;
import app.scan.config.UdpConfiguration;
import app.scan.config.WebConfiguration;
import app.scan.config.WebSiteItem;

import app.speedtest.listener.ErrorListener;
import app.speedtest.listener.PingListener;
import app.speedtest.listener.SpeedTestListener;
import app.speedtest.listener.ResultListener;

import app.speedtest.network.api.ConfigurationEntry;
import app.speedtest.network.api.SpeedTestConfig;

public class SpeedTestConfigFactory {

    public ConfigurationEntry settings;
    public TestType mode;
    /**
     * Must implement PingListener, ResultListener or SpeedTestListener to match mode, because
     * getConfiguration casts it and a non-null mismatch throws ClassCastException; mode ordinal 8
     * never uses it.
     */
    public ErrorListener extraConfig;

    public SpeedTestConfigFactory(String configEntry, TestType mode, ErrorListener extraConfig) {
        this.settings = new Gson().fromJson(configEntry, ConfigurationEntry.class);
        this.mode = mode;
        this.extraConfig = extraConfig;
    }

    public BaseConfiguration getConfiguration() {
        TcpConfiguration.Builder builder;
        // Dispatch relies on the declaration order of TestType constants: 0 ping, 1 UDP, 2 and 6
        // upload, 3 and 7 download, 8 web. Ordinals 4, 5 and any others yield null, so reordering
        // TestType changes which test is built.
        switch (mode.ordinal()) {
            case 0: {
                SpeedTestConfig values = settings.getValues();
                String host = values.valueOrDefault(values.pingHost, "speedtest.example");
                values = settings.getValues();
                // Settings are parsed with Integer.parseInt, so a non-numeric or out-of-range
                // value throws NumberFormatException instead of falling back to the default.
                int count = Integer.parseInt(values.valueOrDefault(values.pingCount, "10"));
                values = settings.getValues();
                int minimalSuccessCount = Integer.parseInt(values.valueOrDefault(values.pingMinimalSuccessCount, "5"));
                values = settings.getValues();
                int timeOut = Integer.parseInt(values.valueOrDefault(values.pingTimeOut, "10000"));
                // The third argument, 3, is fixed and not read from the configuration.
                return new PingConfiguration(host,
                        count,
                        3,
                        minimalSuccessCount,
                        timeOut,
                        (PingListener) this.extraConfig);
            }
            case 1: {
                SpeedTestConfig values = settings.getValues();
                String host = values.valueOrDefault(values.udpHost, "speedtest.example");
                values = settings.getValues();
                int packetSize = Integer.parseInt(values.valueOrDefault(values.udpPacketSize, "512"));
                values = settings.getValues();
                int packetCount = Integer.parseInt(values.valueOrDefault(values.udpPacketCount, "10"));
                values = settings.getValues();
                int port = Integer.parseInt(values.valueOrDefault(values.udpPort, "9999"));
                values = settings.getValues();
                int timeOut = Integer.parseInt(values.valueOrDefault(values.udpTimeOut, "5000"));
                // Arguments are passed as host, port, count, size, timeout, which differs from the
                // order in which they are read above.
                return new UdpConfiguration(
                        host,
                        port,
                        packetCount,
                        packetSize,
                        timeOut,
                        (ResultListener) this.extraConfig
                );
            }
            case 2:
            case 6: {
                SpeedTestConfig values = settings.getValues();
                builder = new TcpConfiguration.Builder(values.valueOrDefault(values.uploadHost, "http://speedtest.example/upload/"));
                values = settings.getValues();
                builder.minThreads = Integer.parseInt(values.valueOrDefault(values.uploadMinimumThreadCount, "4"));
                values = settings.getValues();
                builder.maxThreads = Integer.parseInt(values.valueOrDefault(values.uploadMaximumThreadCount, "4"));
                builder.pretestTimeout = 2000L;
                values = settings.getValues();
                builder.connectionTimeout = Integer.parseInt(values.valueOrDefault(values.uploadConnectionTimeout, "11000"));
                values = settings.getValues();
                // Each comma-separated entry becomes one int in order, so "250,500,750" gives
                // {250, 500, 750}; a space or an empty entry in the middle makes parseInt throw.
                String[] times = values.valueOrDefault(values.uploadMeasurementTimes, "250,500,750,1000,1250,1500,1750,2000,2250,2500,2750,3000,3500,3750,4000,4250,4500,4750,5000,5250,5500,5750,6000,6250,6500,6725").split(",");
                int[] schedule = new int[times.length];
                for (int i = 0; i < times.length; i++) {
                    schedule[i] = Integer.parseInt(times[i]);
                }
                builder.measurementTimes = schedule;
                values = settings.getValues();
                builder.uiUpdateInterval = Integer.parseInt(values.valueOrDefault(values.uploadUiUpdateInterval, "200"));
                // The buffer size is fixed at 65536 here, against 4096 in the download branch;
                // neither comes from the configuration.
                builder.uploadBufferSize = 65536;
                // The TCP branches use break rather than return, so both fall through to the
                // shared limits and listener assignment after the switch.
                break;
            }
            case 3:
            case 7: {
                SpeedTestConfig values = settings.getValues();
                builder = new TcpConfiguration.Builder(values.valueOrDefault(values.downloadHost, "http://speedtest.example/download/1GB.bin"));
                values = settings.getValues();
                builder.minThreads = Integer.parseInt(values.valueOrDefault(values.downloadMinimumThreadCount, "4"));
                values = settings.getValues();
                builder.maxThreads = Integer.parseInt(values.valueOrDefault(values.downloadMaximumThreadCount, "4"));
                builder.pretestTimeout = 2000L;
                values = settings.getValues();
                builder.connectionTimeout = Integer.parseInt(values.valueOrDefault(values.downloadConnectionTimeout, "11000"));
                values = settings.getValues();
                String[] times = values.valueOrDefault(values.downloadMeasurementTimes, "250,500,750,1000,1250,1500,1750,2000,2250,2500,2750,3000,3500,3750,4000,4250,4500,4750,5000,5250,5500,5750,6000,6250,6500,6725").split(",");
                int[] schedule = new int[times.length];
                for (int i = 0; i < times.length; i++) {
                    schedule[i] = Integer.parseInt(times[i]);
                }
                builder.measurementTimes = schedule;
                values = settings.getValues();
                builder.uiUpdateInterval = Integer.parseInt(values.valueOrDefault(values.downloadUiUpdateInterval, "200"));
                builder.downloadBufferSize = 4096;
                break;
            }
            case 4:
            case 5:
                return null;
            // Web mode reads its site list from the configuration but uses the fixed values 20000
            // and 200 and a null last argument.
            case 8: {
                WebSiteItem[] items = settings.getValues().webSiteMeasurementItem();
                return new WebConfiguration(items, 20000, 200, null);
            }
            default:
                return null;
        }
        // Reached only from the TCP branches, which leave builder assigned. totalSize comes from
        // flashTestDurationLimit (default 2000, parsed as int) and timeLimit from
        // flashTestByteLimit (default 5000000, parsed as long).
        SpeedTestConfig values = settings.getValues();
        builder.totalSize = Integer.parseInt(values.valueOrDefault(values.flashTestDurationLimit, "2000"));
        values = settings.getValues();
        builder.timeLimit = Long.parseLong(values.valueOrDefault(values.flashTestByteLimit, "5000000"));
        builder.listener = (SpeedTestListener) extraConfig;
        return builder.build();
    }

    /**
     * Only a null name falls back to "defaultCfg"; any other value is returned unchanged.
     */
    public String getSpeedTestConfigName() {
        if (settings.name == null) return "defaultCfg";
        else return settings.name;
    }

}
