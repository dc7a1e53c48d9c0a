/*
 * Pairs a NetworkTransport request with the time it was created and a callback event type that can
 * be assigned later.
 */
package app.connection;

import app.wlan.types.ConnectionEventType;
import app.wlan.types.NetworkTransport;

public class PendingRequest
{
    public long createdAt;
    public ConnectionEventType callback;
    public final NetworkTransport request;

    public PendingRequest(NetworkTransport request)
    {
        this.request = request;
        // Epoch time, so the age of the request is the current time in milliseconds minus this
        // value.
        createdAt = System.currentTimeMillis(); // milliseconds
    }
}
