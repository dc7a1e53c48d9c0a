/*
 * Final pair of a session id and a TLS protocol list passed to a state.
 */
package gis.auth.payload;

import app.statemachine2.StatePayload;

public class ProtocolsPayload extends StatePayload
{
    public final String sessionId;
    public final String[] protocols;

    public ProtocolsPayload(String sessionId, String[] protocols)
    {
        this.sessionId = sessionId;
        this.protocols = protocols;
    }
}
