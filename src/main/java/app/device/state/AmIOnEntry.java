package app.device.state;

/**
 * One Am-I-On check from the engine directory config: the URL to fetch, the text the response
 * must contain when the device is online, and the User-Agent the request is sent with.
 */
public class AmIOnEntry {
    public String url;
    public String expectedResponse;
    public String userAgent;

    public AmIOnEntry(String url, String expectedResponse, String userAgent) {
        this.url = url;
        this.expectedResponse = expectedResponse;
        this.userAgent = userAgent;
    }
}
