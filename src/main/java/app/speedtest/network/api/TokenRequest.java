package app.speedtest.network.api;

/**
 * Body of requestAuthToken, built from device id, device name, client version and token.
 */
public class TokenRequest {
    public TokenRequest(String deviceId, String deviceName, String clientVersion, String token) {

    }
}
