/*
 * Maps a settings JSON document onto Java objects with Gson. The top-level "val" object becomes a
 * ServerParams that holds host, thread-count, timeout, duration and count settings for the
 * download, upload, ping, UDP and flash tests. Every value stays a String, numeric ones included,
 * so callers parse and validate them and must expect null when a key is absent. The static getters
 * each read one field from a ServerParams passed in, and firstNonEmpty lets a caller fall back to
 * a second string when the first is null or empty.
 */
package app.speedtest;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ServerSettings {
    /**
     * Gson matches this field to the "val" key. ServerSettings has a no-argument constructor, so
     * Gson runs this initializer, and params starts as an empty ServerParams whose fields stay
     * null until JSON fills them.
     */
    @SerializedName("val")
    public ServerParams params = new ServerParams(null);

    /**
     * A non-static inner class, so each instance belongs to an enclosing ServerSettings. Each
     * field takes the value under the exact key in its annotation; a key that is missing from the
     * JSON or spelled differently leaves the field null rather than causing an error.
     */
    public class ServerParams {
        @SerializedName("download_connection_timeout")
        public String downloadConnectionTimeout;
        @SerializedName("download_host")
        public String downloadHost;
        @SerializedName("download_maximum_thread_count")
        public String downloadMaximumThreadCount;
        @SerializedName("download_measurement_times")
        public String downloadMeasurementTimes;
        @SerializedName("download_minimum_thread_count")
        public String downloadMinimumThreadCount;
        @SerializedName("download_pretest_duration")
        public String downloadPretestDuration;
        @SerializedName("download_ui_update_interval")
        public String downloadUiUpdateInterval;
        @SerializedName("flash_test_byte_limit")
        public String flashTestByteLimit;
        @SerializedName("flash_test_duration_limit")
        public String flashTestDurationLimit;
        /**
         * Counts, like every numeric setting here, arrive as text and need parsing before
         * arithmetic, with a plan for null or non-numeric input.
         */
        @SerializedName("ping_count")
        public String pingCount;
        @SerializedName("ping_host")
        public String pingHost;
        @SerializedName("ping_minimal_success_count")
        public String pingMinimalSuccessCount;
        @SerializedName("ping_pretest_count")
        public String pingPretestCount;
        @SerializedName("ping_time_out")
        public String pingTimeOut;
        @SerializedName("udp_host")
        public String udpHost;
        @SerializedName("udp_packet_count")
        public String udpPacketCount;
        @SerializedName("udp_packet_size")
        public String udpPacketSize;
        @SerializedName("udp_port")
        public String udpPort;
        @SerializedName("udp_time_out")
        public String udpTimeOut;
        @SerializedName("upload_connection_timeout")
        public String uploadConnectionTimeout;
        @SerializedName("upload_host")
        public String uploadHost;
        @SerializedName("upload_maximum_thread_count")
        public String uploadMaximumThreadCount;
        @SerializedName("upload_measurement_times")
        public String uploadMeasurementTimes;
        @SerializedName("upload_minimum_thread_count")
        public String uploadMinimumThreadCount;
        @SerializedName("upload_pretest_duration")
        public String uploadPretestDuration;
        @SerializedName("upload_ui_update_interval")
        public String uploadUiUpdateInterval;

        /**
         * The source argument is not read and no field is set, so a ServerParams built here has
         * every field null.
         */
        public ServerParams(SettingsSource source) {
        }

        /**
         * The getters are static and take the instance as an argument. Each returns the raw field,
         * which is null when its key was absent; a null params throws NullPointerException.
         */
        public static String getDownloadMeasurementTimes(ServerParams params) {
            return params.downloadMeasurementTimes;
        }

        public static String getDownloadMinimumThreadCount(ServerParams params) {
            return params.downloadMinimumThreadCount;
        }

        public static String getDownloadMaximumThreadCount(ServerParams params) {
            return params.downloadMaximumThreadCount;
        }

        public static String getDownloadPretestDuration(ServerParams params) {
            return params.downloadPretestDuration;
        }

        public static String getDownloadConnectionTimeout(ServerParams params) {
            return params.downloadConnectionTimeout;
        }

        public static String getDownloadUiUpdateInterval(ServerParams params) {
            return params.downloadUiUpdateInterval;
        }

        public static String getDownloadHost(ServerParams params) {
            return params.downloadHost;
        }

        public static String getUploadMeasurementTimes(ServerParams params) {
            return params.uploadMeasurementTimes;
        }

        public static String getUploadMinimumThreadCount(ServerParams params) {
            return params.uploadMinimumThreadCount;
        }

        public static String getUploadMaximumThreadCount(ServerParams params) {
            return params.uploadMaximumThreadCount;
        }

        public static String getUploadPretestDuration(ServerParams params) {
            return params.uploadPretestDuration;
        }

        public static String getUploadConnectionTimeout(ServerParams params) {
            return params.uploadConnectionTimeout;
        }

        public static String getUploadUiUpdateInterval(ServerParams params) {
            return params.uploadUiUpdateInterval;
        }

        public static String getUploadHost(ServerParams params) {
            return params.uploadHost;
        }

        /**
         * Host, port and count settings are separate strings, and nothing here checks one against
         * another.
         */
        public static String getPingHost(ServerParams params) {
            return params.pingHost;
        }

        public static String getPingCount(ServerParams params) {
            return params.pingCount;
        }

        public static String getUdpHost(ServerParams params) {
            return params.udpHost;
        }

        public static String getUdpPort(ServerParams params) {
            return params.udpPort;
        }

        public static String getUdpPacketCount(ServerParams params) {
            return params.udpPacketCount;
        }

        public static String getUdpPacketSize(ServerParams params) {
            return params.udpPacketSize;
        }

        public static String getUdpTimeOut(ServerParams params) {
            return params.udpTimeOut;
        }

        public static String getFlashTestDurationLimit(ServerParams params) {
            return params.flashTestDurationLimit;
        }

        public static String getFlashTestByteLimit(ServerParams params) {
            return params.flashTestByteLimit;
        }

        public static String getPingPretestCount(ServerParams params) {
            return params.pingPretestCount;
        }

        public static String getPingMinimalSuccessCount(ServerParams params) {
            return params.pingMinimalSuccessCount;
        }

        public static String getPingTimeOut(ServerParams params) {
            return params.pingTimeOut;
        }
    }

    public ServerSettings() {
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so b comes back in those cases and a
     * otherwise. Example: firstNonEmpty(null, "5") and firstNonEmpty("", "5") give "5", and
     * firstNonEmpty("3", "5") gives "3". firstNonEmpty(" ", "5") gives " " because whitespace is
     * not empty. When both are empty, b itself comes back, possibly null.
     */
    public static String firstNonEmpty(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return a;
    }
}
