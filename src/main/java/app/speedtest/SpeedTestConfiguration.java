/*
 * Describes a named set of per-test settings. Each TestConfig subclass records a TestType plus the
 * callback or server object for that test, and TransferConfig and LatencyConfig set the type from
 * their arguments. TestConfigList collects configs under a name and uses addOrReplace to keep the
 * latest config for each type.
 */
package app.speedtest;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestConfiguration {
    public final List<TestConfig> configs;
    public final String testConfiguration;

    /**
     * configs is kept as the same list object; extras is not stored.
     */
    public SpeedTestConfiguration(String name, List<TestConfig> configs, RequestExtras extras) {
        this.testConfiguration = name;
        this.configs = configs;
    }

    public String getTestConfiguration() {
        return this.testConfiguration;
    }

    public static class TestConfigList {
        public List<TestConfig> configs = new ArrayList();
        public String name;

        public TestConfigList(String name) {
            this.name = name;
        }

        /**
         * A linear scan compares types by identity. The first match is replaced in place and keeps
         * its position; if none matches, the config is appended. Example: adding a tcpDownload to
         * [latency, tcpDownload] keeps two entries with index 1 swapped, and adding a tcpUpload
         * then makes three.
         */
        public final void addOrReplace(TestConfig config) {
            boolean replaced = false;
            for (int i = 0; i < this.configs.size(); i++) {
                if (this.configs.get(i).type == config.type) {
                    this.configs.set(i, config);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                this.configs.add(config);
            }
        }
    }

    public static class ServerConfig extends TestConfig {
        public TestCallback server;
        public TransferDirection direction;
    }

    public static class TransferConfig extends TestConfig {
        public TestCallback server;
        public TransferDirection direction;

        public TransferConfig(TestCallback server, TransferDirection direction) {
            // Any direction other than download, null included, yields tcpUpload.
            this.type = direction == TransferDirection.download ? TestType.tcpDownload : TestType.tcpUpload;
            this.server = server;
            this.direction = direction;
        }
    }

    public static class LatencyConfig extends TestConfig {
        public LatencyTestCallback listener;

        public LatencyConfig(LatencyTestCallback listener) {
            this.type = TestType.latency;
            this.listener = listener;
        }
    }

    public static abstract class TestConfig {
        public TestType type;

        public TestConfig() {
        }
    }
}
