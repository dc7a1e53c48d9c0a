/*
 * Gson model of the speed-test settings, in which every field holds the raw string from the JSON
 * under the key named in its annotation. Only the website list has a built-in default.
 * webSiteMeasurementItem parses webSitesToTest as a JSON array of WebSiteMeasurementItem. It uses
 * the bundled four-site list instead when that string is null or empty.
 */
package app.speedtest.network.api;

import android.text.TextUtils;

import app.scan.config.WebSiteMeasurementItem;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SpeedTestConfig {

    /**
     * JSON array of url/name objects used when the configuration gives no website list.
     */
    private static final String WEB_SITE_MEASUREMENT = "[{\"url\":\"https://www.facebook.com\",\"name\":\"facebook\"},{\"url\":\"https://www.google.de\",\"name\":\"Google\"},{\"url\":\"https://www.youtube.com\",\"name\":\"YouTube\"},{\"url\":\"https://de.wikipedia.org\",\"name\":\"Wikipedia\"}]";

    /**
     * TextUtils.isEmpty treats both null and "" as missing, so either yields the default;
     * whitespace-only values are kept.
     */
    public final String valueOrDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    @SerializedName("ping_host")
    public String pingHost;

    @SerializedName("ping_count")
    public String pingCount;

    @SerializedName("ping_time_out")
    public String pingTimeOut;

    @SerializedName("ping_minimal_success_count")
    public String pingMinimalSuccessCount;

    @SerializedName("download_host")
    public String downloadHost;

    @SerializedName("download_measurement_times")
    public String downloadMeasurementTimes;

    @SerializedName("download_ui_update_interval")
    public String downloadUiUpdateInterval;

    @SerializedName("download_connection_timeout")
    public String downloadConnectionTimeout;

    @SerializedName("download_minimum_thread_count")
    public String downloadMinimumThreadCount;

    @SerializedName("download_maximum_thread_count")
    public String downloadMaximumThreadCount;

    @SerializedName("upload_host")
    public String uploadHost;

    @SerializedName("upload_measurement_times")
    public String uploadMeasurementTimes;

    @SerializedName("upload_connection_timeout")
    public String uploadConnectionTimeout;

    @SerializedName("upload_ui_update_interval")
    public String uploadUiUpdateInterval;

    @SerializedName("upload_minimum_thread_count")
    public String uploadMinimumThreadCount;

    @SerializedName("upload_maximum_thread_count")
    public String uploadMaximumThreadCount;

    @SerializedName("udp_host")
    public String udpHost;

    @SerializedName("udp_port")
    public String udpPort;

    @SerializedName("udp_time_out")
    public String udpTimeOut;

    @SerializedName("udp_packet_count")
    public String udpPacketCount;

    @SerializedName("udp_packet_size")
    public String udpPacketSize;

    @SerializedName("flash_test_duration_limit")
    public String flashTestDurationLimit;

    @SerializedName("flash_test_byte_limit")
    public String flashTestByteLimit;

    /**
     * Holds a JSON array as a string inside the JSON, so it is parsed a second time.
     */
    @SerializedName("web_sites_to_test")
    public String webSitesToTest;

    /**
     * Each call runs a fresh Gson parse. Malformed JSON in webSitesToTest makes Gson throw
     * JsonSyntaxException rather than fall back, and the literal "null" yields a null array.
     */
    public WebSiteMeasurementItem[] webSiteMeasurementItem() {
        return new Gson().fromJson(valueOrDefault(webSitesToTest, WEB_SITE_MEASUREMENT), WebSiteMeasurementItem[].class);
    }
}
