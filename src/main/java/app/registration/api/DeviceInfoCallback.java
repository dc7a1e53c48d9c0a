/*
 * Default auth listener of BackendClient. On success it notifies the client's own listener, then
 * starts the speed test config download and a device info update. On error it only forwards to
 * that listener.
 */
package app.registration.api;

/**
 * DeviceInfo callback for login/register user server calls.
 */
public class DeviceInfoCallback implements BackendClient.AuthListener {
    public final BackendClient client;

    public DeviceInfoCallback(BackendClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess() {
        BackendClient.getListener(client).onSuccess();
        // Runs after the listener's onSuccess, so the token needed by later calls is already
        // stored.
        BackendClient.fetchSpeedTestConfig(client);
        BackendClient.getDeviceInfoUpdater(client).updateDeviceInfo(
                BackendClient.getContext(client),
                BackendClient.getDeviceId(client),
                BackendClient.getListener(client)
        ).subscribe();
    }

    @Override
    public void onError(Throwable e) {
        BackendClient.getListener(client).onError(e);
    }
}
