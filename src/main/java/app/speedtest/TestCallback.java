package app.speedtest;

/**
 * Declares nothing beyond DeviceUtils; the speed test listeners cast instances to
 * SpeedTestFragment callback types, so implementations must also be those.
 */
public interface TestCallback extends ErrorListener {

}
