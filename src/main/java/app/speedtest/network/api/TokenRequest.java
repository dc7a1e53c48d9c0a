/*
 * Body sent by requestAuthToken; with no SerializedName annotations, Gson uses these field names
 * as the JSON keys.
 */
package app.speedtest.network.api;

public class TokenRequest {
    public String deviceId;
    public String deviceName;
    public String clientVersion;
    public String token;

    public TokenRequest(String deviceId, String deviceName, String clientVersion, String token) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.clientVersion = clientVersion;
        this.token = token;
    }
}
