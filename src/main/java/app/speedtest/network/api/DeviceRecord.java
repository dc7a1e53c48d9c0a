/*
 * Request body for the device-record upload, pairing a device id with its DeviceInfo.
 */
package app.speedtest.network.api;

public class DeviceRecord {
    public String deviceId;
    public DeviceInfo deviceInfo;

    public DeviceRecord(String deviceId, DeviceInfo deviceInfo) {
        this.deviceId = deviceId;
        this.deviceInfo = deviceInfo;
    }
}
