package app.speedtest.network.api;

/**
 * Body of the PUT to users/device, built from a device id and a DeviceInfo.
 */
public class DeviceRecord {
    public DeviceRecord(String deviceId, DeviceInfo deviceInfo) {

    }
}
