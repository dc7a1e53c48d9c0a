/*
 * Device and app description that is sent to the backend and cached as JSON, with a short JSON key
 * for each field. Value equality over all six fields lets DeviceInfoUpdater spot any change
 * against the cached copy.
 */
package app.speedtest.network.api;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @SerializedName("dvn") public String deviceName;
    @SerializedName("dvv") public String deviceVersion;
    @SerializedName("apn") public String appName;
    @SerializedName("apv") public String appVersion;
    @SerializedName("osn") public String osName;
    @SerializedName("osv") public String osVersion;

    public DeviceInfo(String deviceName, String deviceVersion, String appName, String appVersion, String osName, String osVersion) {
        this.deviceName = deviceName;
        this.deviceVersion = deviceVersion;
        this.appName = appName;
        this.appVersion = appVersion;
        this.osName = osName;
        this.osVersion = osVersion;
    }

    /**
     * Objects.equal makes a null field match only null. An instance of a subclass never equals a
     * DeviceInfo, because the classes must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        return Objects.equal(deviceName, that.deviceName) &&
                Objects.equal(deviceVersion, that.deviceVersion) &&
                Objects.equal(appName, that.appName) &&
                Objects.equal(appVersion, that.appVersion) &&
                Objects.equal(osName, that.osName) &&
                Objects.equal(osVersion, that.osVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the two consistent.
        return Objects.hashCode(deviceName, deviceVersion, appName, appVersion, osName, osVersion);
    }
}
